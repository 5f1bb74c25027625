package com.valnetro.wyy1.model

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

// The reading history: one record a book, newest first, kept as JSON in SharedPreferences
class ReadHistoryManager(context: Context) {
    private val manager = SharedPreferencesHelper(context, "read_history")

    // Every write goes through saveAll, so after this load the flow holds what the preferences hold
    init {
        history.value = loadAll()
    }

    val historyData: StateFlow<Map<String, ReadHistoryData>> get() = history

    private fun loadAll(): Map<String, ReadHistoryData> = manager.getString(KEY)?.let {
        try {
            Json.decodeFromString<Map<String, ReadHistoryData>>(it)
        } catch (e: Exception) {
            null
        }
    } ?: emptyMap()

    fun loadReadHistory(acid: String): ReadHistoryData? = history.value[acid]

    fun saveReadHistory(acid: String, data: ReadHistoryData) = saveAll(mapOf(acid to data) + (history.value - acid))

    fun saveAll(data: Map<String, ReadHistoryData>) {
        manager.putString(KEY, Json.encodeToString(data))
        history.value = data
    }

    companion object {
        private const val KEY = "history"
        // Shared by every manager, so the 历史 tab sees a chapter as soon as it is read
        private val history = MutableStateFlow<Map<String, ReadHistoryData>>(emptyMap())
    }
}
