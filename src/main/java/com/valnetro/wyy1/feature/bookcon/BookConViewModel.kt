/*
 * Loads one chapter's picture list for the route's acid and acvid, unwraps the ResponseResponse
 * envelope, decrypts its payload with aes128Decrypt and parses it into BookConData, which the
 * screen reads through StateFlows. The init block starts the first load, which replaces the
 * chapter data. moreData raises the append flag before loading, so the next pictures are joined
 * onto the current list and bAcVid moves to the new chapter. Each parsed chapter also writes a
 * reading-history record, merging cached book details with any saved record.
 */
package com.valnetro.wyy1.feature.bookcon

import android.app.Application
import android.view.Gravity
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.valnetro.wyy1.feature.index.pages.phpage.CacheManagerHt
import com.valnetro.wyy1.model.BookConData
import com.valnetro.wyy1.model.BookData
import com.valnetro.wyy1.model.ReadHistoryData
import com.valnetro.wyy1.model.ReadHistoryManager
import com.valnetro.wyy1.model.ResponseResponse
import com.valnetro.wyy1.ui.theme.aesKey
import com.valnetro.wyy1.wangluo.okhttp.AllDataSourch
import com.valnetro.wyy1.wangluo.okhttp.aes128Decrypt
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

class BookConViewModel(
    application: Application,
    savedStateHandle: SavedStateHandle
) : AndroidViewModel(application) {

    val context = application.applicationContext
    val b_acid: String = checkNotNull(savedStateHandle["acid"]) // 从路由参数中获取 acid
    val b_acvid: String = checkNotNull(savedStateHandle["acvid"]) // 从路由参数中获取 acvid
    /**
     * Nothing here changes the acid flow after construction; only an appended load updates the
     * acvid flow.
     */
    private val _b_acid = MutableStateFlow(b_acid)
    val bAcid: StateFlow<String> = _b_acid
    private val _b_acvid = MutableStateFlow(b_acvid)
    val bAcVid: StateFlow<String> = _b_acvid

    private val _bookcondata = MutableStateFlow(BookConData())
    val bookcondata: StateFlow<BookConData> = _bookcondata
    /**
     * Starts true so the first screen shows loading; nothing here sets it back to true, so
     * appended loads do not raise it again.
     */
    private val _isBookConLoading = MutableStateFlow(true)
    val isBookConLoading: StateFlow<Boolean> = _isBookConLoading
    private val _ismoredata = MutableStateFlow(false)
    val isMoreData: StateFlow<Boolean> = _ismoredata
    private val _bookcode = MutableStateFlow("")
    val bookCode: StateFlow<String> = _bookcode
    private val _bookmsg = MutableStateFlow("")
    val bookMsg: StateFlow<String> = _bookmsg
    private val _islessnum = MutableStateFlow(false)
    val isLessNum: StateFlow<Boolean> = _islessnum

    init {
        loaddata(_b_acid.value, _b_acvid.value)
    }

    // 根据缓存的书籍信息和已有记录保存阅读历史
    private fun saveReadHistory(chapname: String) {
        // A new ReadHistoryManager is built on each save, keyed by the book's acid.
        val readHistoryManager = ReadHistoryManager(context);
        // 读取已有的历史记录
        val readhistorydata = readHistoryManager.loadReadHistory(_b_acid.value);
        var newReadHistoryData = ReadHistoryData()
        var cachedbookdata = BookData()
        val cachedItem = CacheManagerHt.getCachedData(_b_acid.value);
        if (cachedItem != null) {
            // When the cache has no entry or decryption returns null, the empty default BookData
            // stays in place; a JSON decode error propagates to the catch in loaddata.
            val decrypted = aes128Decrypt(aesKey, cachedItem.data)
            if (decrypted != null) {
                cachedbookdata = Json.decodeFromString<BookData>(decrypted)
            }
        }
        // 缓存中没有书名且没有已有记录的名称时，不执行保存操作
        if ((cachedbookdata.bookdetailed.bookName == "") && (readhistorydata?.name == null)) {
            return
        }

        if (readhistorydata != null) {
            // Each of name, images and lastChapterName prefers a non-empty cached value and falls
            // back to the saved one; for example, an empty cached cover keeps the stored images.
            // acid is carried over from the saved record.
            newReadHistoryData = readhistorydata.copy(
                acvid = _b_acvid.value,
                name = if (cachedbookdata.bookdetailed.bookName.length > 0) {
                    cachedbookdata.bookdetailed.bookName
                } else {
                    readhistorydata.name
                },
                images = if (cachedbookdata.bookdetailed.coverPic.length > 0) {
                    cachedbookdata.bookdetailed.coverPic
                } else {
                    readhistorydata.images
                },
                time = System.currentTimeMillis(),
                lastChapterName = if (cachedbookdata.bookdetailed.latestChapterName.length > 0) {
                    cachedbookdata.bookdetailed.latestChapterName
                } else {
                    readhistorydata.lastChapterName
                },
                chapname = chapname
            )
        } else {
            // This branch is reached only with a non-empty cached book name, but the cover and
            // latest chapter name may still be empty.
            newReadHistoryData = ReadHistoryData(
                acid = _b_acid.value,
                acvid = _b_acvid.value,
                name = cachedbookdata.bookdetailed.bookName,
                time = System.currentTimeMillis(),
                images = cachedbookdata.bookdetailed.coverPic,
                lastChapterName = cachedbookdata.bookdetailed.latestChapterName,
                chapname = chapname
            )
        }
        readHistoryManager.saveReadHistory(_b_acid.value, newReadHistoryData)
    }

    // 加载更多数据
    fun moreData(id: String, vid: String) {
        // The flag is set before loaddata launches its coroutine, so the response is appended
        // rather than replacing the current data.
        _ismoredata.value = true
        loaddata(id, vid)
    }

    private fun loaddata(acid: String, acvid: String) {
        viewModelScope.launch {
            try {
                // Any exception from the request or from parsing skips the branches below and goes
                // to the catch.
                val getbookcon = AllDataSourch.getBookConPic(acid, acvid)
                val gbookcon = Json.decodeFromString<ResponseResponse>(getbookcon)
                val code = gbookcon.code
                val msg = gbookcon.msg
                // Code and message are published before the branches; only the fallback branch
                // overwrites them.
                _bookmsg.value = msg
                _bookcode.value = code
                if (code == "200") {
                    val decrypted = aes128Decrypt(aesKey, gbookcon.responseData)
                    if (decrypted != null) {
                        val bd = Json.decodeFromString<BookConData>(decrypted)
                        // Three or fewer pictures count as few: 3 gives true, 4 gives false, and
                        // an empty list also gives true.
                        _islessnum.value = bd.piclist.size <= 3
                        // This flag separates the first load from an append. Only the append
                        // branch below and a thrown load reset it to false, after a 500 ms delay,
                        // so while it stays true later responses are appended too.
                        if (_ismoredata.value == false) {
                            _bookcondata.value = bd
                            saveReadHistory(bd.chapname)
                        } else {
                            // Old and new lists are concatenated, so 10 shown pictures plus 8 new
                            // ones give 18; all other fields keep their earlier values.
                            _bookcondata.value = _bookcondata.value.copy(
                                piclist = _bookcondata.value.piclist + bd.piclist,
                                prevchapid = bd.prevchapid,
                                nextchapid = bd.nextchapid,
                                chapname = bd.chapname
                            )
                            // Records the chapter just appended, so a later moreData call can
                            // start from it.
                            _b_acvid.value = acvid
                            saveReadHistory(bd.chapname)
                            delay(500)
                            _ismoredata.value = false
                        }
                    }
                } else if (code == "776") {
                    // For code 776, only the server's message is shown as a toast; the code and
                    // message published above are left unchanged.
                    showToast(context, msg, Gravity.TOP)
                } else {
                    // Every code other than 200 and 776 is reported to the screen as -999 with a
                    // generic message.
                    _bookmsg.value = "出问题啦，请一会再试试"
                    _bookcode.value = "-999"
                }
                // The loading flag is cleared on every response code, and when an exception is
                // thrown; a failed append clears its flag after the same pause as a success.
                _isBookConLoading.value = false
            } catch (e: Exception) {
                // The last published code and message stay as they were; only the flags are reset.
                showToast(context, "糟糕,出错了，请稍后再试", Gravity.TOP)
                _isBookConLoading.value = false
                delay(500)
                _ismoredata.value = false
            }
        }
    }
}
