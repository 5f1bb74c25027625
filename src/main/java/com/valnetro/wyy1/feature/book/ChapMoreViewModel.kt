/*
 * Fetches a book's full chapter list on demand through moreChap and exposes it along with a
 * loading flag and the last response's code and message. Each call turns loading on, requests the
 * list, and on code "200" decrypts and parses the payload into chapMoreData. A reply with another
 * code, or one that fails to decrypt, keeps the previous list. An exception is recorded as code
 * "-999" with a generic message, and loading ends as false after every outcome.
 */
package com.valnetro.wyy1.feature.book

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valnetro.wyy1.model.ChapMoreData
import com.valnetro.wyy1.model.ChapMoreName
import com.valnetro.wyy1.model.ResponseResponse
import com.valnetro.wyy1.ui.theme.aesKey
import com.valnetro.wyy1.wangluo.okhttp.AllDataSourch
import com.valnetro.wyy1.wangluo.okhttp.aes128Decrypt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

// Every chapter of a book, from `chapterlist/{id}`
class ChapMoreViewModel : ViewModel() {
    private val _chapMoreData = MutableStateFlow<List<ChapMoreData>>(emptyList())
    val chapMoreData: StateFlow<List<ChapMoreData>> = _chapMoreData
    /**
     * Starts true, so the sheet shows a spinner until the first request has finished.
     */
    private val _isChapMoreLoading = MutableStateFlow(true)
    val isChapMoreLoading: StateFlow<Boolean> = _isChapMoreLoading
    private val _chapMoreMsg = MutableStateFlow("")
    val chapMoreMsg: StateFlow<String> = _chapMoreMsg
    private val _chapMoreCode = MutableStateFlow("")
    val chapMoreCode: StateFlow<String> = _chapMoreCode

    /**
     * Each call launches its own request. When calls overlap, the one that finishes last sets the
     * list.
     */
    fun moreChap(acid: String) {
        _isChapMoreLoading.value = true
        viewModelScope.launch {
            try {
                val js = Json.decodeFromString<ResponseResponse>(AllDataSourch.getChapMore(acid))
                _chapMoreCode.value = js.code
                _chapMoreMsg.value = js.msg
                if (js.code == "200") {
                    aes128Decrypt(aesKey, js.responseData)?.let {
                        // Only the chaplist field of the parsed payload is kept.
                        _chapMoreData.value = Json.decodeFromString<ChapMoreName>(it).chaplist
                    }
                }
            } catch (e: Exception) {
                _chapMoreCode.value = "-999"
                _chapMoreMsg.value = "糟糕,出错了，请稍后再试"
            }
            _isChapMoreLoading.value = false
        }
    }
}
