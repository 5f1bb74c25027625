/*
 * Holds the state of a tabbed ranking screen: the tab titles, the selected tab, the loading,
 * refresh and retry flags, the decoded HtData and the last server code. Tab taps go through
 * updateSelectedIndex, which shows a copy from CacheManagerHt if it is under 15 minutes old and
 * otherwise calls loadData. Refresh and retry reload the current tab. loadData cancels any earlier
 * job, then fetches, decrypts, decodes and caches the data. It sets the selected index only when
 * the request finishes without an exception.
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

class PhViewModel(application: Application) : AndroidViewModel(application) {

    val context: Context = application.applicationContext

    private val _phTopList = MutableStateFlow(
        listOf(
            "精品榜", "人气榜", "推荐榜",
            "黑马榜", "新漫画",
        )
    )
    val phTopList: StateFlow<List<String>> = _phTopList
    private val _selectedIndex = MutableStateFlow(0)
    /**
     * Changes only once a tab's data is shown, from the cache or from a finished load, so the
     * highlighted tab follows the content.
     */
    var selectedIndex: StateFlow<Int> =_selectedIndex

    private val _isPhLoading = MutableStateFlow(true)
    val isPhLoading: StateFlow<Boolean> = _isPhLoading
    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing :StateFlow<Boolean> = _isRefreshing

    /**
     * False while a retry started by againLoadData is running. Every load that is not cancelled
     * sets it back to true.
     */
    private val _isAgain = MutableStateFlow(true)
    val isAgain :StateFlow<Boolean> = _isAgain

    private val _phdata = MutableStateFlow(HtData())
    val  phdata:StateFlow<HtData> = _phdata

    /**
     * Holds the last server code. "-999" is set when a load that is not a refresh throws, and from
     * then on updateSelectedIndex ignores tab taps.
     */
    private val  _htCode = MutableStateFlow("")
    val  htCode:StateFlow<String> = _htCode

    private val _listscrollToItem = MutableStateFlow(true)
        var listscrollToItem:StateFlow<Boolean> = _listscrollToItem
    // The load in flight; a later tab change cancels it, so it cannot switch the screen back.
    private var loadJob: Job? = null

fun updalistscrollToItem(isset:Boolean){
    _listscrollToItem.value =isset
}
    fun  refreshLoadData(){
        _isRefreshing.value = true
        loadData(_selectedIndex.value)
        }
        fun againLoadData(){
        _isAgain.value = false
        loadData(_selectedIndex.value)
        }
    fun updateSelectedIndex(index: Int): Unit {
        if (_htCode.value == "-999")
            return

        _listscrollToItem.value = true
        // 生成缓存key
        val cacheKey = "top${index + 1}1"

        // 检查缓存
        val cachedItem = CacheManagerHt.getCachedData(cacheKey)
        if (cachedItem != null) {
            // 标记缓存存在，显示缓存，不显示加载OverLay
            _isPhLoading.value=false
            // 检查缓存是否过期
            val cacheDuration = 15 * 60 * 1000L // 15 分钟毫秒数
            val currentTime = System.currentTimeMillis()
            // An entry cached 10 minutes ago passes (600000 < 900000) and is shown. At 20 minutes
            // the code falls through to the network load, and the loading overlay comes back on.
            if (currentTime - cachedItem.timestamp < cacheDuration) {
                // Cancels any load still running, so it cannot later replace the cached data with
                // another tab's data.
                loadJob?.cancel()
                _isRefreshing.value = false
                _isAgain.value = true
                Json.decodeFromString<HtData>(cachedItem.data).let { _phdata.value = it }
                _selectedIndex.value=index
                return
            }

        }
        _isPhLoading.value = true
        loadData(index)
    }

fun firstLoadData(){

    loadData(_selectedIndex.value)
}

    private fun loadData(index: Int) {
        val cacheKey = "top${index + 1}1"
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            try {
                val alldata = AllDataSourch.getTopData(
                    (index + 1).toString(),
                    "1"
                )
                val js =
                    Json.decodeFromString<ResponseResponse>(alldata)
                val code = js.code
                val msg = js.msg
                _htCode.value=code
                // The current phdata is kept. During a refresh a general message is shown;
                // otherwise the server's msg is shown.
                if (code != "200") {
                    if (_isRefreshing.value) {
                        showToast(context, "哎呀，出了点小问题，请重试", Gravity.TOP)
                    } else {
                        showToast(context, msg, Gravity.TOP)
                    }

                } else {
                    val data = aes128Decrypt(aesKey, js.responseData)
                    if (data != null) {
                        if (_isRefreshing.value) {
                            // Delays the success toast during a pull-to-refresh, before the new
                            // data is published.
                            delay(500)
                            showToast(context, "更新成功", Gravity.TOP)
                        }
                        _phdata.value = Json.decodeFromString<HtData>(data)
                        // Caches the decrypted JSON text, which updateSelectedIndex decodes again
                        // on a cache hit.
                        CacheManagerHt.cacheData(cacheKey, data)

                    } else {
                        if (_isRefreshing.value) {
                            showToast(context, "哎呀，出了点小问题，请重试", Gravity.TOP)
                        } else {
                            showToast(context, js.msg, Gravity.TOP)
                        }
                    }
                }
                // Also reached after a non-200 code or a failed decrypt, so the index still moves
                // to the requested tab with the old data.
                _isPhLoading.value = false
                _isRefreshing.value = false
                _isAgain.value=true
                _selectedIndex.value = index
                // Returns early so the resets below run only on the exception path.
                return@launch
            } catch (e: Exception) {
                // a cancelled load was replaced by a later one, which shows its own result
                if (e is CancellationException) throw e
                if (_isRefreshing.value) {
                    showToast(context, "哎呀，出了点小问题，请重试", Gravity.TOP)
                } else {
                    // Only a failure outside a refresh sets this code, which then blocks tab
                    // changes.
                    _htCode.value="-999"
                    showToast(context, "哎呀，出了点小问题，请重试", Gravity.TOP)
                }
            }
            // Reached only after an exception that is not a cancellation. The selected index is
            // left unchanged, so the previous tab stays highlighted.
            _isPhLoading.value = false
            _isRefreshing.value = false
            _isAgain.value=true
        }
    }
}
