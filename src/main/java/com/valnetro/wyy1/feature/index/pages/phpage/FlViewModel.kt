/*
 * Holds the state of a category tab page and loads its list. A tab change first looks in
 * CacheManagerHt under a key built from the tab index and shows an entry younger than 15 minutes
 * directly. Otherwise loadData fetches encrypted JSON through AllDataSourch, checks the
 * ResponseResponse code, AES-decrypts responseData, publishes it as HtData and caches it. The UI
 * reads StateFlows through getters, and callers set the loading, refreshing or retry flag before a
 * load that resets them on completion. Each new load cancels the one in flight.
 */
package com.valnetro.wyy1.feature.index.pages.phpage

import android.app.Application
import android.content.Context
import android.view.Gravity
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.valnetro.wyy1.feature.bookcon.showToast
import com.valnetro.wyy1.model.HtData
import com.valnetro.wyy1.model.ResponseResponse
import com.valnetro.wyy1.ui.theme.aesKey
import com.valnetro.wyy1.wangluo.okhttp.AllDataSourch
import com.valnetro.wyy1.wangluo.okhttp.aes128Decrypt
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

class FlViewModel(application: Application) : AndroidViewModel(application) {

    private val context = application.applicationContext
    /**
     * A tab's position plus one is the type id sent to the server and used in the cache key, so
     * index 0 means type "1".
     */
    private val _phTopList = MutableStateFlow(listOf("冒险", "热血", "都市", "玄幻", "悬疑", "耽美", "恋爱", "生活", "搞笑", "穿越", "修真", "后宫", "女主", "古风", "连载", "完结"))
    private val phTopList: StateFlow<List<String>> = _phTopList
    private val _selectedIndex = MutableStateFlow(0)
    /**
     * Declared var so setSelectedIndex can replace the flow that getSelectedIndex returns, while
     * loads keep writing _selectedIndex.
     */
    private var selectedIndex: StateFlow<Int> = _selectedIndex
    private val _isPhLoading = MutableStateFlow(true)
    private val isPhLoading: StateFlow<Boolean> = _isPhLoading
    private val _isRefreshing = MutableStateFlow(false)
    private val isRefreshing: StateFlow<Boolean> = _isRefreshing
    private val _isAgain = MutableStateFlow(true)
    private val isAgain: StateFlow<Boolean> = _isAgain
    private val _phdata = MutableStateFlow(HtData())
    private val phdata: StateFlow<HtData> = _phdata
    /**
     * Holds the code of the last response; "-999" is stored when a non-refresh load throws, and
     * updateSelectedIndex then ignores every tab change.
     */
    private val _htCode = MutableStateFlow("")
    private val htCode: StateFlow<String> = _htCode
    private val _listscrollToItem = MutableStateFlow(true)
    private var listscrollToItem: StateFlow<Boolean> = _listscrollToItem
    // The load in flight; a later tab change cancels it, so it cannot switch the screen back.
    private var loadJob: Job? = null


    fun getContext(): Context {
        return context
    }


    fun getPhTopList(): StateFlow<List<String>> {
        return phTopList
    }

    fun getSelectedIndex(): StateFlow<Int> {
        return selectedIndex
    }

    fun isPhLoading(): StateFlow<Boolean> {
        return isPhLoading
    }

    fun isRefreshing(): StateFlow<Boolean> {
        return isRefreshing
    }

    fun isAgain(): StateFlow<Boolean> {
        return isAgain
    }

    fun getPhdata(): StateFlow<HtData> {
        return phdata
    }

    fun getHtCode(): StateFlow<String> {
        return htCode
    }

    fun getListscrollToItem(): StateFlow<Boolean> {
        return listscrollToItem
    }

    fun setSelectedIndex(index: StateFlow<Int>) {
        this.selectedIndex = index
    }

    fun setListscrollToItem(listscrollToItem: StateFlow<Boolean>) {
        this.listscrollToItem = listscrollToItem
    }

    fun updalistscrollToItem(isset: Boolean) {
        _listscrollToItem.value = isset
    }

    /**
     * The flag makes loadData use the refresh toasts and the 500 ms pause, and loadData clears it
     * when it ends.
     */
    fun refreshLoadData() {
        _isRefreshing.value = true
        loadData(_selectedIndex.value)
    }

    /**
     * False marks a retry in progress; loadData sets it back to true on every outcome except
     * cancellation.
     */
    fun againLoadData() {
        _isAgain.value = false
        loadData(_selectedIndex.value)
    }

    fun updateSelectedIndex(index: Int) {
        if (_htCode.value == "-999") return
        _listscrollToItem.value = true
        // The key is "type", the type id, then page "1", so index 2 reads "type31".
        val cachedItem = CacheManagerHt.getCachedData("type"+(index+1).toString()+"1")
        if (cachedItem != null) {
            _isPhLoading.value = false
            // cached data is reused for 15 minutes
            if (System.currentTimeMillis() - cachedItem.timestamp < 15 * 60 * 1000) {
                // Stops a pending network load so it cannot later overwrite this cached page or
                // the selected tab.
                loadJob?.cancel()
                _isRefreshing.value = false
                _isAgain.value = true
                _phdata.value = Json.decodeFromString(cachedItem.data)
                _selectedIndex.value = index
                return
            }
        }
        // Reached with no entry or with one at least 900000 ms old, so the page shows its loading
        // state until the fetch ends.
        _isPhLoading.value = true
        loadData(index)
    }

    fun firstLoadData() {
        loadData(_selectedIndex.value)
    }

    private fun loadData(index: Int) {
        val cacheId = "type"+(index+1).toString()+"1"
        // Only one load runs at a time; a cancelled one rethrows CancellationException below and
        // changes no flags.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            var msg = ""
            try {
                // 1. 获取加密数据
                val encryptedData = AllDataSourch.getTypeData((index+1).toString(), "1")
                // 2. 检查网络响应码
                val response = Json.decodeFromString<ResponseResponse>(encryptedData)
                // Inside run, code and responseData are the fields of response.
                response.run {
                    msg = response.msg
                    _htCode.value = code
                    if (code != "200") {
                        if (_isRefreshing.value) {
                            showToast(context, "哎呀，出了点小问题，请重试", Gravity.TOP)
                        } else {
                            showToast(context, msg, Gravity.TOP)
                        }
                    } else {
                        // A null result is treated like a server error code and only shows a
                        // toast, leaving the old data in place.
                        val decryptedData = aes128Decrypt(aesKey, responseData)
                        if (decryptedData != null) {

                            if (_isRefreshing.value){
                                // The pause runs inside the job, so a tab change during it cancels
                                // this update.
                                delay(500)
                                showToast(context, "更新成功", Gravity.TOP)
                            }

                            // Decoding comes before caching, so text that fails to parse is never
                            // cached and falls to the catch.
                            _phdata.value = Json.decodeFromString(decryptedData)
                            CacheManagerHt.cacheData(cacheId, decryptedData)
                        } else {
                            if (_isRefreshing.value) {
                                showToast(context, "哎呀，出了点小问题，请重试", Gravity.TOP)
                            } else {
                                showToast(context, msg, Gravity.TOP)
                            }
                        }
                    }
                }

                _isPhLoading.value = false
                _isRefreshing.value = false
                _isAgain.value = true
                // The tab index advances only after the load, including on server error codes, so
                // the old tab stays selected while it runs.
                _selectedIndex.value = index
            } catch (e: Exception) {
                // a cancelled load was replaced by a later one, which shows its own result
                if (e is CancellationException) throw e
                if (_isRefreshing.value) {
                    showToast(context, "哎呀，出了点小问题，请重试", Gravity.TOP)
                } else {
                    // refreshLoadData and againLoadData call loadData directly, so they can still
                    // load after this blocks tab changes.
                    _htCode.value = "-999"
                    showToast(context, "哎呀，出了点小问题，请重试", Gravity.TOP)
                }
                // _selectedIndex is not updated here, so a thrown load leaves the previous tab
                // selected.
                _isPhLoading.value = false
                _isRefreshing.value = false
                _isAgain.value = true
            }
        }
    }
}
