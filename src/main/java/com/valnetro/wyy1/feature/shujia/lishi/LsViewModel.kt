/*
 * Exposes the shared reading-history flow to the 历史 tab and writes deletions back by saving the
 * surviving map whole.
 */
package com.valnetro.wyy1.feature.shujia.lishi

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.valnetro.wyy1.model.ReadHistoryData
import com.valnetro.wyy1.model.ReadHistoryManager
import kotlinx.coroutines.flow.StateFlow

class LsViewModel(application: Application) : AndroidViewModel(application) {
    private val hisMan = ReadHistoryManager(application)
    val historyData: StateFlow<Map<String, ReadHistoryData>> = hisMan.historyData

    // Keeps only the remaining records
    fun delHisMan(remaining: Map<String, ReadHistoryData>) {
        // saveAll replaces the entire stored map, so an empty map clears the history.
        hisMan.saveAll(remaining)
    }
}
