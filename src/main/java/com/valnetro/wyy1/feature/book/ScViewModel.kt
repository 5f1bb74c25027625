/*
 * Tracks whether the current book is a favourite and changes that on the server for the logged-in
 * user. udpsc reads the saved login from the "user_data" preferences. Without a login it sets the
 * state to false and shows a login toast, except for the silent "2" query. With a login, the
 * request carries headers built from it, and a "200" reply sets isYiSc from the decrypted t field,
 * where 1 means favourited. Toasts are skipped for the query, so opening a book stays quiet.
 */
package com.valnetro.wyy1.feature.book

import android.app.Application
import android.view.Gravity
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.valnetro.wyy1.feature.bookcon.showToast
import com.valnetro.wyy1.model.IsScData
import com.valnetro.wyy1.model.ResponseResponse
import com.valnetro.wyy1.model.SharedPreferencesHelper
import com.valnetro.wyy1.model.UserLoginData
import com.valnetro.wyy1.ui.theme.aesKey
import com.valnetro.wyy1.wangluo.okhttp.AllDataSourch
import com.valnetro.wyy1.wangluo.okhttp.aes128Decrypt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

// The favourite of a book: isSet "2" asks its state, "1" adds it, "0" removes it
class ScViewModel(application: Application) : AndroidViewModel(application) {

    private val context = application.applicationContext
    private val manager = SharedPreferencesHelper(context, "user_data")

    private val _isLoadingSc = MutableStateFlow(false)
    val isLoadingSc: StateFlow<Boolean> = _isLoadingSc
    private val _isYiSc = MutableStateFlow(false)
    val isYiSc: StateFlow<Boolean> = _isYiSc

    fun sc(acid: String, vid: String) {
        // If the book is already a favourite, this sends "0" to remove it; otherwise it sends "1"
        // to add it.
        udpsc(acid, vid, if (_isYiSc.value) "0" else "1")
    }

    fun udpsc(acid: String, vid: String, isSet: String) {
        val login = manager.getString("loginData")
        if (login == null) {
            _isYiSc.value = false
            if (isSet != "2") showToast(context, "大人，请先登录", Gravity.TOP)
            return
        }
        // The login is parsed outside the try, so a saved login that can't be decoded throws from
        // udpsc itself instead of showing a toast.
        val headers = userHeaders(Json.decodeFromString<UserLoginData>(login))
        _isLoadingSc.value = true
        viewModelScope.launch {
            try {
                val js = Json.decodeFromString<ResponseResponse>(AllDataSourch.setsc(acid, vid, isSet, headers))
                if (js.code == "200") {
                    aes128Decrypt(aesKey, js.responseData)?.let {
                        // After an add or a remove, the state comes from the server's reply rather
                        // than being assumed from the request.
                        _isYiSc.value = Json.decodeFromString<IsScData>(it).t == 1
                    }
                }
                // For an add or a remove, the server's message is shown whatever the code,
                // including non-"200" replies.
                if (isSet != "2") showToast(context, js.msg, Gravity.TOP)
            } catch (e: Exception) {
                if (isSet != "2") showToast(context, "糟糕,出错了，请稍后再试", Gravity.TOP)
            }
            _isLoadingSc.value = false
        }
    }
}
