/*
 * Loads pages of comments for an item, posts new comments, and builds the signed user headers that
 * posting sends. PlViewModel keeps the screen's state in StateFlows. showPl fetches the first page
 * and reads the stored login, and morePl fetches the page held in a private counter. Each fetch
 * decodes a ResponseResponse, decrypts its payload and appends the parsed PlData list. onSetPl
 * checks the login and the message, then setpl posts the comment in viewModelScope and publishes
 * the server's code.
 */
package com.valnetro.wyy1.feature.book

import android.app.Application
import android.view.Gravity
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.valnetro.wyy1.feature.bookcon.showToast
import com.valnetro.wyy1.model.PlData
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
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

// The headers of a user call (setpl, setsc, getsc). The signature covers the current time minus
// 59852 ms, not the sent "time" value.
fun userHeaders(user: UserLoginData): Map<String, String> {
    val currentTime=System.currentTimeMillis()
    val signTime=(currentTime-59852).toString()
    return mapOf(
        "time" to currentTime.toString(),
        "sgin" to md5Encrypt(signTime+ ref+ quanse+user.uid),
        "ref" to ref,
        "uid" to user.uid,
        "phone" to user.phone,
        "logsign" to user.logsign,
        "ltime" to user.lasttime.toString(),
        "version" to appVs
    )
}

/**
 * The public StateFlows are read-only views of private MutableStateFlows that only this class
 * changes.
 */
class PlViewModel(application: Application) : AndroidViewModel(application) {

    val context=application.applicationContext
    val manager = SharedPreferencesHelper(context, "user_data")

    private val _plData = MutableStateFlow<List<PlData>>(listOf())
    val plData: StateFlow<List<PlData>> get() = _plData

    private val _isPlLoading= MutableStateFlow(true)
    val isPlLoading: StateFlow<Boolean> get() = _isPlLoading

    private val _isMorePl= MutableStateFlow(false)
    val isMorePl: StateFlow<Boolean> get() = _isMorePl

    /**
     * morePl sets this false while a page request runs, and getpl sets it back to true one second
     * after a code 200 response or a failure.
     */
    private val _isLoadMorePl= MutableStateFlow(true)
    val isLoadMorePl: StateFlow<Boolean> get() = _isLoadMorePl

    /**
     * Holds the code of the last fetch; getpl also writes "775" itself when a later page comes
     * back short.
     */
    private val _plCode= MutableStateFlow<String>("")
    val plCode: StateFlow<String> get() = _plCode

    private val loginData = "loginData"
    private val _userData = MutableStateFlow(UserLoginData())
    val userLoginData: StateFlow<UserLoginData> get() = _userData
    private val _isLogin = MutableStateFlow(false)
    val isLogin: StateFlow<Boolean> get() = _isLogin

    private val _plSetCode=MutableStateFlow("")
    val plSetCode:StateFlow<String> get() = _plSetCode

    fun onSetPlCode(){
        _plSetCode.value=""
    }
    private val _isPlSet=MutableStateFlow(false)
    val isPlSet:StateFlow<Boolean> get() = _isPlSet
    /**
     * _isPlSet is raised before the message is checked, so the rejection path must lower it again.
     * A message of 1 to 100 characters passes; an empty one or one of 101 characters is refused.
     */
    fun onSetPl(acid:String="",acvid:String="nullvid",chapname:String="nullchap",message:String=""){
        if (!_isLogin.value){
            showToast(context,"大人，请先登录",Gravity.TOP)
            return
        }
        _isPlSet.value=true
        if (message.isEmpty() || message.length>100){
            showToast(context,"请填写点评的内容",Gravity.TOP)
            _isPlSet.value=false
            return
        }
        setpl(acid, acvid, chapname, message)
    }
    private fun setpl(acid:String,acvid:String,chapname:String,message:String){
        // The headers are built before launch, so the signature time is taken when the user
        // submits.
        val headers= userHeaders(_userData.value)
        viewModelScope.launch {
            try {
                val sd=AllDataSourch.setpl(acid,acvid,chapname,message,headers)
                val rd = Json.decodeFromString<ResponseResponse>(sd)
                val code=rd.code
                val msg=rd.msg
                // The code is published whatever its value, and onSetPlCode resets it to "" so a
                // later post can be told apart.
                _plSetCode.value=code
                _isPlSet.value=false
                if (code=="200"){
                    showToast(context,msg,Gravity.TOP)
                }else{
                    showToast(context,msg,Gravity.TOP)
                }
            }catch (e:Exception){
                _isPlSet.value=false
                showToast(context,"糟糕,出错了，请稍后再试",Gravity.TOP)
            }

        }
    }


    /**
     * Login state comes only from this stored JSON, and showPl is its only caller, so onSetPl
     * treats the user as logged out until showPl has run.
     */
    private fun loadUserLoginData() {
        val ld = manager.getString(loginData)
        if (ld!=null){
            val d= Json.decodeFromString<UserLoginData>(ld)
            _userData.value=d
            _isLogin.value=true
        }else{
            _isLogin.value=false
        }
    }
    /**
     * Starts at 1 and grows by one after each appended page, so after showPl loads page 1, morePl
     * asks for "2".
     */
    private val _morePage=MutableStateFlow(1)
    fun morePl(id:String,vid:String="nullvid"){
        _isLoadMorePl.value=false
        getpl(id, vid, _morePage.value.toString())
    }
    fun showPl(id:String,vid:String="nullvid",page:String="1") {
        // Fetches only while the list is empty, so a repeated showPl neither reloads the list nor
        // duplicates its entries.
        if (_plData.value.isEmpty()){
            getpl(id, vid, page)
            loadUserLoginData()
        }
    }
    private fun getpl(id:String,vid:String,page:String){
        viewModelScope.launch {
            try {
                val sd=AllDataSourch.getpl(id, vid, page)
                val rd = Json.decodeFromString<ResponseResponse>(sd)
                val code=rd.code
                val msg=rd.msg
                _plCode.value=code
                _isPlLoading.value=false

                if (code=="775"){
                    _isMorePl.value=false
                    return@launch
                }
                if (code!="200"){
                    _isLoadMorePl.value=true
                    return@launch
                }

                // If decryption returns null, the list and page counter stay unchanged, and the
                // catch below lets the load-more control try again.
                val dec = aes128Decrypt(aesKey, rd.responseData) ?: throw IllegalStateException("评论解密失败")
                val json = Json.decodeFromString<List<PlData>>(dec)
                // A page of 15 or more items keeps load-more offered. With 8 items on page 3,
                // _plCode becomes "775"; with 8 items on page 1, it stays "200".
                if (json.size >=15 ){
                    _isMorePl.value=true
                }else{
                    // 检查是否为有效页面，无效的话显示没有更多了
                    if (_morePage.value > 1){
                        _plCode.value="775"
                    }
                    _isMorePl.value=false
                }
                _plData.value=_plData.value+json
                _morePage.value += 1 //递增按钮请求指定的页数
                delay(1000)
                _isLoadMorePl.value=true
            }catch (e:Exception){
                // A failed load ends the spinner, and after the same pause as a success the
                // load-more control is enabled again, so the next page can be retried.
                _isPlLoading.value=false
                showToast(context,"糟糕,出错了，请稍后再试",Gravity.TOP)
                delay(1000)
                _isLoadMorePl.value=true
            }

        }
    }

}
