package com.valnetro.wyy1.feature.me.newmsg

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valnetro.wyy1.model.NewMsgData
import com.valnetro.wyy1.model.ResponseResponse
import com.valnetro.wyy1.model.ui.DapHangDataPreview
import com.valnetro.wyy1.ui.theme.aesKey
import com.valnetro.wyy1.wangluo.okhttp.AllDataSourch
import com.valnetro.wyy1.wangluo.okhttp.aes128Decrypt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

@Suppress("WeakerAccess")
class NewMsgViewModel : ViewModel() {
    /**
     * Seeded with preview data, so the screen has a list before the first successful load.
     */
    private val _messagesFlow = MutableStateFlow<List<NewMsgData>>(DapHangDataPreview.newmsgdata)
    val messagesFlow: StateFlow<List<NewMsgData>> = _messagesFlow //暴露只读的。
    /**
     * True until the first load ends, with a decrypted list or without. Nothing here sets it back
     * to true.
     */
    private val _isLoading = MutableStateFlow<Boolean>(true)
    val isLoading: StateFlow<Boolean> = _isLoading //暴露只读的

    fun firstLoadData(){
            getnewmsg()
    }

    fun getnewmsg() {
        // Each call starts its own coroutine. With overlapping calls, the last successful one
        // wins.
        viewModelScope.launch {
            try {
                // 调用网络请求并接收返回的 JSON 数据。网络请求。
                val jsonString = AllDataSourch.newmsg()

                /*
                    .解析 JSON 为 Response 对象：
                    使用 Json.decodeFromString 方法将 JSON 字符串解析为 Response 对象。
                    这个方法将 JSON 字符串转换为 Kotlin 对象
                 */
                val response = Json.decodeFromString<ResponseResponse>(jsonString)

                // 获取返回的状态码和消息
                val code = response.code
                val msg = response.msg

                /*
                    解密加密数据：
                    解密响应数据，成功后解析为消息列表
                 */
                val decryptedData = aes128Decrypt(aesKey, response.responseData)?.let {
                    Json.decodeFromString<List<NewMsgData>>(it)
                }

                // 当 `decryptedData` 非空时，更新 `_messagesFlow`
                if (decryptedData != null) {
                    // The list is set before the flag, so once isLoading reads false, messagesFlow
                    // already holds the new list.
                    _messagesFlow.value = decryptedData
                }
                _isLoading.value = false//注：isLoading暴露的是只读的，所以在VM中修改_isLoading。


            } catch (e: Exception) {
                // 出错时保留当前数据，结束加载
                _isLoading.value = false
            }
        }
    }

}
