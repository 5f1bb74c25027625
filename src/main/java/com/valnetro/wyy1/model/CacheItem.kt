/*
 * Pairs a cached string payload with the timestamp stored beside it.
 */
package com.valnetro.wyy1.model

data class CacheItem(
    val data: String, val timestamp: Long
)
