/*
 * Backs the search page: a saved list of past queries, a hot list fetched once when the view model
 * is created, and the results of the latest query. search saves the query, reloads the history,
 * switches the page to results and starts the request. Each reply is a ResponseResponse whose
 * responseData is decrypted with aesKey and then parsed. closeSearch only switches the view back,
 * leaving the last results, code and message in place.
 */
package com.valnetro.wyy1.feature.index.pages.search

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.valnetro.wyy1.model.Book
import com.valnetro.wyy1.model.ResponseResponse
import com.valnetro.wyy1.model.UpData
import com.valnetro.wyy1.model.getHotSearches
import com.valnetro.wyy1.model.saveHotSearches
import com.valnetro.wyy1.ui.theme.aesKey
import com.valnetro.wyy1.wangluo.okhttp.AllDataSourch
import com.valnetro.wyy1.wangluo.okhttp.aes128Decrypt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

class SearchViewModel(application: Application) : AndroidViewModel(application) {

    private val context = application.applicationContext
    private val filePrefs = "search_history"
    private val dataKey = "searches"

    /**
     * Read synchronously at construction, so the history is ready before any search runs.
     */
    private val _hisSearches = MutableStateFlow<List<String>>(getHotSearches(context, filePrefs, dataKey))
    val hisSearches: StateFlow<List<String>> = _hisSearches
    private val _searchHotData = MutableStateFlow<List<Book>>(emptyList())
    val searchHotData: StateFlow<List<Book>> = _searchHotData
    private val _isSearchLoading = MutableStateFlow(false)
    val isSearchLoading: StateFlow<Boolean> = _isSearchLoading
    private val _searchData = MutableStateFlow<List<Book>>(emptyList())
    val searchData: StateFlow<List<Book>> = _searchData
    // true shows the results, false the history and hot list
    private val _isTrueSearch = MutableStateFlow(false)
    val isTrueSearch: StateFlow<Boolean> = _isTrueSearch
    private val _searchCode = MutableStateFlow("")
    val searchCode: StateFlow<String> = _searchCode
    private val _searchMsg = MutableStateFlow("")
    val searchMsg: StateFlow<String> = _searchMsg

    /**
     * Only a "200" reply whose payload decrypts replaces the hot list; a null from aes128Decrypt
     * skips the assignment.
     */
    init {
        viewModelScope.launch {
            try {
                val js = Json.decodeFromString<ResponseResponse>(AllDataSourch.updata())
                if (js.code == "200") {
                    aes128Decrypt(aesKey, js.responseData)?.let {
                        _searchHotData.value = Json.decodeFromString<UpData>(it).updata
                    }
                }
            } catch (e: Exception) {
                // the hot list stays empty
            }
        }
    }

    fun search(key: String) {
        // Saved first, so the reload on the next line already includes this query.
        saveHotSearches(context, key, filePrefs, dataKey)
        _hisSearches.value = getHotSearches(context, filePrefs, dataKey)
        // Both flags are set before the coroutine is launched, so the results view shows its
        // loading state at once.
        _isTrueSearch.value = true
        _isSearchLoading.value = true
        viewModelScope.launch {
            try {
                val js = Json.decodeFromString<ResponseResponse>(AllDataSourch.search(key))
                // Code and message are published for every reply that parses, so the page can show
                // a refusal from the server. Results change only on "200", and a "200" whose
                // payload fails to decrypt sets them to an empty list.
                _searchMsg.value = js.msg
                _searchCode.value = js.code
                if (js.code == "200") {
                    _searchData.value = aes128Decrypt(aesKey, js.responseData)
                        ?.let { Json.decodeFromString<List<Book>>(it) } ?: emptyList()
                }
            } catch (e: Exception) {
                // Any thrown failure lands here, including a payload that decrypts but does not
                // parse as a list of Book.
                _searchCode.value = "-999"
                _searchMsg.value = "哎呀，出了点小问题，请重试"
            }
            // Cleared on both paths, because the catch swallows every Exception.
            _isSearchLoading.value = false
        }
    }

    fun closeSearch() {
        _isTrueSearch.value = false
    }
}
