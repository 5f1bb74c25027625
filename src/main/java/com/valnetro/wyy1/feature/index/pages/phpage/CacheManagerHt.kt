package com.valnetro.wyy1.feature.index.pages.phpage

import com.valnetro.wyy1.model.CacheItem
import java.util.concurrent.ConcurrentHashMap

// In-memory cache of responses; each entry is stamped with the time it was stored
object CacheManagerHt {
    private val cache = ConcurrentHashMap<String, CacheItem>()

    fun getCachedData(key: String): CacheItem? = cache[key]

    fun cacheData(key: String, data: String) {
        cache[key] = CacheItem(data, System.currentTimeMillis())
    }
}
