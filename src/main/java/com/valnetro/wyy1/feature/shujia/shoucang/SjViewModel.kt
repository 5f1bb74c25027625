/*
 * Loads the 收藏 list for whoever is logged in. get_sc and refreshLoadData differ only in which flag
 * they raise, the full-page loader or the refresh indicator. Both go to loadData, which checks the
 * stored login, builds the user headers, requests page "1" of getsc and decrypts the reply into
 * scdataFlow. Both flags are lowered together at the end.
 */
package com.valnetro.wyy1.feature.shujia.shoucang

import android.app.Application
import android.view.Gravity
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.valnetro.wyy1.feature.book.userHeaders
import com.valnetro.wyy1.feature.bookcon.showToast
import com.valnetro.wyy1.model.BookSummary
import com.valnetro.wyy1.model.ResponseResponse
import com.valnetro.wyy1.model.SharedPreferencesHelper
import com.valnetro.wyy1.model.UserLoginData
import com.valnetro.wyy1.ui.theme.aesKey
import com.valnetro.wyy1.wangluo.okhttp.AllDataSourch
import com.valnetro.wyy1.wangluo.okhttp.aes128Decrypt
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

// The favourites of the logged-in user, from `getsc`
class SjViewModel(application: Application) : AndroidViewModel(application) {

    private val context = application.applicationContext
    private val manager = SharedPreferencesHelper(context, "user_data")

    private val _isLogin = MutableStateFlow(false)
    /**
     * Starts true, so the page shows its loader before the first get_sc.
     */
    private val _isLoading = MutableStateFlow(true)
    private val _isRefreshing = MutableStateFlow(false)
    private val _scdataFlow = MutableStateFlow<List<BookSummary>>(emptyList())
    val scdataFlow: StateFlow<List<BookSummary>> = _scdataFlow
    private val _sjBackCode = MutableStateFlow("")
    val sjBackCode: StateFlow<String> = _sjBackCode
    private val _sjBackMsg = MutableStateFlow("")
    val sjBackMsg: StateFlow<String> = _sjBackMsg

    fun isLogin(): StateFlow<Boolean> = _isLogin
    fun isLoading(): StateFlow<Boolean> = _isLoading
    fun isRefreshing(): StateFlow<Boolean> = _isRefreshing

    fun get_sc() {
        _isLoading.value = true
        loadData()
    }

    fun refreshLoadData() {
        _isRefreshing.value = true
        loadData()
    }

    private fun loadData() {
        // The same entry MeViewModel writes at login and removes at logout.
        val login = manager.getString("loginData")
        // Refreshed on every load, so a logout elsewhere shows here on the next get_sc or refresh.
        _isLogin.value = login != null
        if (login == null) return
        val headers = userHeaders(Json.decodeFromString<UserLoginData>(login))
        viewModelScope.launch {
            try {
                // Only the first page is ever requested.
                val js = Json.decodeFromString<ResponseResponse>(AllDataSourch.getsc("1", headers))
                _sjBackCode.value = js.code
                _sjBackMsg.value = js.msg
                if (js.code == "200") {
                    // A payload that fails to decrypt keeps the previous list; one that decrypts
                    // but does not parse throws into the catch.
                    aes128Decrypt(aesKey, js.responseData)?.let {
                        _scdataFlow.value = Json.decodeFromString<List<BookSummary>>(it)
                    }
                    // Read before the flag is cleared below; this check is what makes a refresh
                    // toast and a first load stay silent.
                    if (_isRefreshing.value) {
                        // Under Robolectric, the tests' waitFor advances the main looper's clock,
                        // which lets this 500 ms pause pass.
                        delay(500)
                        showToast(context, "更新成功", Gravity.TOP)
                    }
                }
            } catch (e: Exception) {
                showToast(context, "哎呀，出了点小问题，请重试", Gravity.TOP)
            }
            // Lowered after success, after a non-200 code and after a caught failure alike.
            _isLoading.value = false
            _isRefreshing.value = false
        }
    }
}
