package io.selrator.core.device

/**
 * 2D device dimension snapshot in DP units (density-independent).
 */
data class DeviceSize(val width: Int, val height: Int)
