/*
 * Shares one Gson from GsonFactory, built once on first use.
 */
package io.selrator.core.models

import com.google.gson.Gson

import io.selrator.core.utils.GsonFactory

internal object LazyGson {
    val instance: Gson by lazy { GsonFactory.create() }
}
