/*
 * Loads rating data for the item named by the "acid" navigation argument and submits the user's
 * star rating with a message. Creating the view model runs loaddata. It serves the encrypted
 * payload cached under "pf" plus acId if that entry is under fifteen minutes old; otherwise it
 * fetches the payload, decrypts it and parses it into pfData. Screens should call startPf first,
 * because it loads the saved login into _userData, and then call faBuRating. That function
 * validates the input before setRating sends a signed request. A successful submit records "200"
 * in pfCode and reloads past the cache.
 */
package com.valnetro.wyy1.feature.book.pf

import android.app.Application
import android.view.Gravity
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.valnetro.wyy1.feature.bookcon.showToast
import com.valnetro.wyy1.feature.index.pages.phpage.CacheManagerHt
import com.valnetro.wyy1.model.CacheItem
import com.valnetro.wyy1.model.PfData
import com.valnetro.wyy1.model.ResponseResponse
import com.valnetro.wyy1.model.SharedPreferencesHelper
import com.valnetro.wyy1.model.UserLoginData
import com.valnetro.wyy1.ui.theme.aesKey
import com.valnetro.wyy1.ui.theme.appVs
import com.valnetro.wyy1.ui.theme.quanse
import com.valnetro.wyy1.ui.theme.ref
import com.valnetro.wyy1.wangluo.okhttp.AllDataSourch
import com.valnetro.wyy1.wangluo.okhttp.aes128Decrypt
import com.valnetro.wyy1.wangluo.okhttp.md5Encrypt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

class PfViewModel(
    application: Application,
    savedStateHandle: SavedStateHandle
) : AndroidViewModel(application)  {
    /**
     * checkNotNull throws IllegalStateException when the "acid" argument is absent, so the view
     * model fails during construction.
     */
    val acId: String = checkNotNull(savedStateHandle["acid"])
    private val context = application.applicationContext
    private val manager = SharedPreferencesHelper(context,"user_data")
    private val loginData = "loginData"

    /**
     * This holds default values until getUserLoginData runs, and that only happens inside startPf.
     */
    private val _userData= MutableStateFlow(UserLoginData())
    private val _isLogin= MutableStateFlow<Boolean>(false)

    private val _isLoadingPf = MutableStateFlow(true)
    val isLoadingPf: StateFlow<Boolean> = _isLoadingPf
    private val _pfCode = MutableStateFlow<String>("")
    val pfCode: StateFlow<String> = _pfCode
    private val _pfData = MutableStateFlow(PfData())
    val pfData: StateFlow<PfData> = _pfData

    init {
        loaddata()
    }
    private fun getUserLoginData(){
        manager.getString(loginData)?.let {
            _userData.value= Json.decodeFromString(it)
            _isLogin.value=true
        }?: run { _isLogin.value=false }
    }
    fun loaddata(useCache: Boolean = true) {
        //尝试读缓存
        val cachedItem: CacheItem? = CacheManagerHt.getCachedData("pf$acId")
        // For example, an entry cached 10 minutes ago gives 600,000 ms, which is below 900,000 ms,
        // so it is served from the cache; an entry 20 minutes old goes to the network.
        if (useCache && cachedItem != null && (System.currentTimeMillis() - cachedItem.timestamp) < 15 * 60 * 1000) {
            // If decryption yields null, pfData keeps its previous value and the method still
            // returns without fetching.
            val decrypted = aes128Decrypt(aesKey, cachedItem.data)
            decrypted?.let {
                _pfData.value = Json.decodeFromString(it)
            }
            return
        }
        viewModelScope.launch {
            try {
                val response = AllDataSourch.getpf(acId)
                var code :String
                var responseData : String
                // The let block returns it.msg, so inside also the `it` is the server message that
                // the else branch shows.
                Json.decodeFromString<ResponseResponse>(response).let {
                    code=it.code
                    responseData=it.responseData
                    it.msg
                }.also {
                    if (code == "200") {//成功
                        val decrypted = aes128Decrypt(aesKey,responseData)
                        decrypted?.let {
                            //解析成bean类
                            _pfData.value = Json.decodeFromString(it)
                            //写入缓存
                            CacheManagerHt.cacheData("pf$acId",responseData)
                        }

                    }else{showToast(context, it, Gravity.TOP)}
                }
            } catch (e: Exception) {
                //出错了
                _isLoadingPf.value = true
                showToast(context, "糟糕,出错了，请稍后再试", Gravity.TOP)
            }
        }
    }
    /**
     * Returns true only when a saved login exists and no submit has yet returned "200" in this
     * view model instance. A missing login falls through to the final return false.
     */
    fun startPf():Boolean{
        getUserLoginData()
        if(!_isLogin.value){
            showToast(context,"大人请先登录",Gravity.TOP)
        }else if(_pfCode.value=="200"){
            showToast(context,"已经评分过啦",Gravity.TOP)
            return false
        }else{
            return true
        }
        return false
    }
    /**
     * The checks run in order: star first, then length. For example, a 4-character message is
     * rejected, while lengths 5 through 300 are accepted. Length counts UTF-16 chars.
     */
    fun faBuRating(acid:String,selindex:Int,message:String){
        if(selindex==0){
            showToast(context,"请选择星评",Gravity.TOP)
        }else if(message.length<5){
            showToast(context,"字数太少啦~",Gravity.TOP)
        }else if(message.length>300){
            showToast(context,"字数太长啦~",Gravity.TOP)
        }else{
            setRating(acid,selindex,message)
        }
    }
    private fun setRating(acid:String,selindex: Int, message:String){
        val timeMillis = System.currentTimeMillis()
        // The signature hashes the timestamp minus 59852, ref, quanse, uid and the star index, but
        // the time header carries the unshifted timestamp.
        val sgin=md5Encrypt("${timeMillis-59852}${ref}${quanse}${_userData.value.uid}$selindex")

        // All user fields come from _userData, so they are defaults unless startPf loaded the
        // login earlier.
        val headers: Map<String, String> = mapOf(
            "time" to "$timeMillis",
            "sgin" to sgin,
            "ref" to ref,
            "uid" to _userData.value.uid,
            "phone" to _userData.value.phone,
            "logsign" to _userData.value.logsign,
            "ltime" to _userData.value.lasttime.toString(),
            "version" to appVs
        )
        showToast(context,"评分中...",Gravity.TOP)
        viewModelScope.launch {
            // isLoadingPf stays false while the request runs, and both the success path and the
            // catch path set it back to true.
            _isLoadingPf.value=false
            try {
                val response = AllDataSourch.setpf(acid,selindex,message,headers)
                var code :String
                var msg :String
                Json.decodeFromString<ResponseResponse>(response).let {
                    code=it.code
                    msg=it.msg
                }.also {
                    // pfCode records every response code. Only "200" makes startPf refuse a second
                    // rating.
                    _pfCode.value=code
                    if(code=="200"){
                        showToast(context,msg,Gravity.TOP)
                        // the new score is shown at once, past the cache
                        loaddata(false)
                    }else{
                        showToast(context,msg,Gravity.TOP)
                    }
                    _isLoadingPf.value=true
                }
            } catch (e: Exception) {
                // This catches network failures and JSON parse errors alike.
                showToast(context,"糟糕,出错了，请稍后再试",Gravity.TOP)
                _isLoadingPf.value=true
            }
        }
    }
}
