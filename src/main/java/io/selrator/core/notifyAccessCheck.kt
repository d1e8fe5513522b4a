/*
 * Hands an access-check result directly to the supplied callback, synchronously.
 */
package io.selrator.core

import io.selrator.core.models.AccessCheckResponse

fun notifyAccessCheck(callback: (AccessCheckResponse) -> Unit, result: AccessCheckResponse) {
  callback(result)
}
