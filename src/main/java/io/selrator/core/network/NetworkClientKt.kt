package io.selrator.core.network
