/*
 * Keeps the 我的 page's session and the open or closed state of its login and registration panels.
 * dengLu and zhuCe both run through request, which raises one shared busy flag, runs the call in
 * viewModelScope and turns any exception into a toast. A successful login stores the decrypted
 * user text and reloads it through getUserLoginData, the same call that restores a saved session.
 * removeUserLoginData drops the entry and resets the flows.
 */
package com.valnetro.wyy1.feature.me

import android.app.Application
import android.view.Gravity
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.valnetro.wyy1.feature.bookcon.showToast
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

// 我的: login, registration and logout; the login is kept as JSON under "loginData" in "user_data"
class MeViewModel(application: Application) : AndroidViewModel(application) {

    private val context = application.applicationContext
    private val manager = SharedPreferencesHelper(context, "user_data")
    private val loginData = "loginData"

    private val _isLogin = MutableStateFlow(false)
    val isLogin: StateFlow<Boolean> = _isLogin
    private val _showOverlay = MutableStateFlow(false)
    val showOverlay: StateFlow<Boolean> = _showOverlay
    private val _zcShowOverlay = MutableStateFlow(false)
    val zcShowOverlay: StateFlow<Boolean> = _zcShowOverlay
    // true while a login or registration request runs: the panels stay open and disabled
    private val _isZhuCe = MutableStateFlow(false)
    val isZhuCe: StateFlow<Boolean> = _isZhuCe
    /**
     * isLoading and isZhuCe are one flow under two names, so both read true during either request.
     */
    val isLoading: StateFlow<Boolean> = _isZhuCe
    private val _zcCode = MutableStateFlow("")
    val zcCode: StateFlow<String> = _zcCode
    private val _dlCode = MutableStateFlow("")
    val dlCode: StateFlow<String> = _dlCode
    private val _userLoginData = MutableStateFlow(UserLoginData())
    val userLoginData: StateFlow<UserLoginData> = _userLoginData
    private val _isShowAlert = MutableStateFlow(false)
    val isShowAlert: StateFlow<Boolean> = _isShowAlert

    /**
     * The view model starts logged out; this is the call that reads a stored session back into
     * userLoginData and isLogin.
     */
    fun getUserLoginData() {
        val ld = manager.getString(loginData)
        if (ld != null) {
            _userLoginData.value = Json.decodeFromString<UserLoginData>(ld)
        }
        _isLogin.value = ld != null
    }

    fun onShowOverlay(show: Boolean) {
        _showOverlay.value = show
    }

    fun onZcShowOverlay(show: Boolean) {
        _zcShowOverlay.value = show
    }

    fun onIsShowAlert(show: Boolean = true) {
        _isShowAlert.value = show
    }

    fun dengLu(phone: String, password: String) {
        request {
            // The raw code is published before any branch, so the panel can react to failures as
            // well as success.
            val js = Json.decodeFromString<ResponseResponse>(AllDataSourch.login(phone, password))
            _dlCode.value = js.code
            // A "200" whose payload cannot be decrypted gives null and acts like a failed login:
            // nothing is stored and the panel stays open, but the server's message still toasts.
            val user = if (js.code == "200") aes128Decrypt(aesKey, js.responseData) else null
            if (user != null) {
                manager.putString(loginData, user)
                // Reads back what was just stored, which parses it into userLoginData and sets
                // isLogin to true.
                getUserLoginData()
                _showOverlay.value = false
            }
            showToast(context, js.msg, Gravity.TOP)
        }
    }

    fun zhuCe(phone: String, password: String, sex: String, nick: String) {
        request {
            val js = Json.decodeFromString<ResponseResponse>(AllDataSourch.register(phone, password, sex, nick))
            _zcCode.value = js.code
            // Only success closes the registration panel; logging in is a separate call, as
            // loginNewUser in the tests shows.
            if (js.code == "200") _zcShowOverlay.value = false
            showToast(context, js.msg, Gravity.TOP)
        }
    }

    /**
     * The flag is set before the coroutine is launched, so it is already true when dengLu or zhuCe
     * returns. It is lowered after either outcome.
     */
    private fun request(call: suspend () -> Unit) {
        _isZhuCe.value = true
        viewModelScope.launch {
            try {
                call()
            } catch (e: Exception) {
                showToast(context, "糟糕,出错了，请稍后再试", Gravity.TOP)
            }
            _isZhuCe.value = false
        }
    }

    fun removeUserLoginData() {
        // SjViewModel reads this same "user_data" entry, so clearing it shows the 收藏 tab as logged
        // out on its next load.
        manager.remove(loginData)
        _userLoginData.value = UserLoginData()
        _isLogin.value = false
    }
}
