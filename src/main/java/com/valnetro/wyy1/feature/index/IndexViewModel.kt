/*
 * Loads the 推荐 data when the ViewModel is created, and again on pull-to-refresh or a retry, all
 * through the same loadData. refreshLoadData and againLoadData set their flag before loading, and
 * loadData reads isRefreshing to choose its toasts. Every run ends by setting isTjLoading and
 * isRefreshing to false and isAgain back to true. indexBackCode keeps the last response code, or
 * "-999" when a load that is not a refresh throws.
 */
package com.valnetro.wyy1.feature.index

import android.app.Application
import android.view.Gravity
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.valnetro.wyy1.feature.bookcon.showToast
import com.valnetro.wyy1.model.Data
import com.valnetro.wyy1.model.ResponseResponse
import com.valnetro.wyy1.ui.theme.aesKey
import com.valnetro.wyy1.wangluo.okhttp.AllDataSourch
import com.valnetro.wyy1.wangluo.okhttp.aes128Decrypt
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

// The 推荐 feed from `index`, loaded the way PhViewModel loads a board
class IndexViewModel(application: Application) : AndroidViewModel(application) {

    private val context = application.applicationContext

    private val _data = MutableStateFlow(Data())
    val data: StateFlow<Data> = _data
    private val _isTjLoading = MutableStateFlow(true)
    val isTjLoading: StateFlow<Boolean> = _isTjLoading
    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing
    private val _indexBackCode = MutableStateFlow("")
    val indexBackCode: StateFlow<String> = _indexBackCode
    /**
     * True means no retry is running; againLoadData sets it to false until its load finishes.
     */
    private val _isAgain = MutableStateFlow(true)
    val isAgain: StateFlow<Boolean> = _isAgain

    init {
        loadData()
    }

    fun refreshLoadData() {
        _isRefreshing.value = true
        loadData()
    }

    fun againLoadData() {
        _isAgain.value = false
        loadData()
    }

    private fun loadData() {
        viewModelScope.launch {
            try {
                val js = Json.decodeFromString<ResponseResponse>(AllDataSourch.index())
                // The code is stored before decryption, so a "200" reply whose payload fails to
                // decrypt still leaves indexBackCode at "200".
                _indexBackCode.value = js.code
                val data = if (js.code == "200") aes128Decrypt(aesKey, js.responseData) else null
                if (data != null) {
                    if (_isRefreshing.value) {
                        // On a refresh, both the success toast and the new data wait 500 ms.
                        delay(500)
                        showToast(context, "更新成功", Gravity.TOP)
                    }
                    _data.value = Json.decodeFromString<Data>(data)
                } else if (_isRefreshing.value) {
                    showToast(context, "哎呀，出了点小问题，请重试", Gravity.TOP)
                } else {
                    // This branch also handles a "200" reply whose payload fails to decrypt,
                    // showing js.msg.
                    showToast(context, js.msg, Gravity.TOP)
                }
            } catch (e: Exception) {
                // A refresh that throws keeps the code of the last load, so only the first load or
                // a retry records "-999".
                if (!_isRefreshing.value) _indexBackCode.value = "-999"
                showToast(context, "哎呀，出了点小问题，请重试", Gravity.TOP)
            }
            _isTjLoading.value = false
            _isRefreshing.value = false
            _isAgain.value = true
        }
    }
}
