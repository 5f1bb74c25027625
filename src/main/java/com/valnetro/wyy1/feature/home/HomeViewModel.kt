/*
 * Checks once, when the ViewModel is created, whether an update exists, and exposes the result as
 * updData plus an isNeedUpd flag for a dialog to watch. Only a code "200" reply whose payload
 * decrypts sets the flag. Any error leaves it false without a message. hideUpdateDialog clears the
 * flag, and this ViewModel does not ask the server again.
 */
package com.valnetro.wyy1.feature.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valnetro.wyy1.model.ResponseResponse
import com.valnetro.wyy1.model.UpdateInfo
import com.valnetro.wyy1.ui.theme.aesKey
import com.valnetro.wyy1.wangluo.okhttp.AllDataSourch
import com.valnetro.wyy1.wangluo.okhttp.aes128Decrypt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

class HomeViewModel : ViewModel() {
    private val _isNeedUpd = MutableStateFlow(false)
    val isNeedUpd: StateFlow<Boolean> = _isNeedUpd
    private val _updData = MutableStateFlow(UpdateInfo())
    val updData: StateFlow<UpdateInfo> = _updData

    init {
        // Asks once at start whether the server has a newer version than appVs
        viewModelScope.launch {
            try {
                val js = Json.decodeFromString<ResponseResponse>(AllDataSourch.checkupd())
                if (js.code == "200") {
                    aes128Decrypt(aesKey, js.responseData)?.let {
                        _updData.value = Json.decodeFromString<UpdateInfo>(it)
                        // The flag is set after updData, so anyone reacting to isNeedUpd already
                        // sees the filled data.
                        _isNeedUpd.value = true
                    }
                }
            } catch (e: Exception) {
                // no update check without the server
            }
        }
    }

    fun hideUpdateDialog() {
        // updData is left as it is; only the flag that shows the dialog is cleared.
        _isNeedUpd.value = false
    }
}
