/*
 * Loads one book's detail once, when the ViewModel is created, for the acid taken from the
 * navigation arguments. On code "200" the still-encrypted payload is cached under acid and then
 * decrypted and parsed into bookData. Any other code shows the server's message as a toast, and an
 * exception shows a generic toast. isBookLoading starts true and becomes false after any of these
 * outcomes, and that is what lets BookScreen draw the page.
 */
package com.valnetro.wyy1.feature.book

import android.app.Application
import android.view.Gravity
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.valnetro.wyy1.feature.bookcon.showToast
import com.valnetro.wyy1.feature.index.pages.phpage.CacheManagerHt
import com.valnetro.wyy1.model.BookData
import com.valnetro.wyy1.model.ResponseResponse
import com.valnetro.wyy1.ui.theme.aesKey
import com.valnetro.wyy1.wangluo.okhttp.AllDataSourch
import com.valnetro.wyy1.wangluo.okhttp.aes128Decrypt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

// A book's detail from `comic/{id}`
class BookViewModel(
    application: Application,
    savedStateHandle: SavedStateHandle
) : AndroidViewModel(application) {

    private val context = application.applicationContext
    /**
     * checkNotNull throws when the ViewModel is created if the entry has no "acid". The route
     * "book/{acid}" only matches a path that supplies one.
     */
    val acid: String = checkNotNull(savedStateHandle["acid"])

    private val _bookData = MutableStateFlow(BookData())
    val bookData: StateFlow<BookData> = _bookData
    private val _isBookLoading = MutableStateFlow(true)
    val isBookLoading: StateFlow<Boolean> = _isBookLoading

    init {
        viewModelScope.launch {
            try {
                val js = Json.decodeFromString<ResponseResponse>(AllDataSourch.getBookDetails(acid))
                if (js.code == "200") {
                    // kept still encrypted under the book's id: the reader's history reads it there
                    CacheManagerHt.cacheData(acid, js.responseData)
                    // If decryption returns null, bookData keeps its default and no toast is
                    // shown, but loading still ends.
                    aes128Decrypt(aesKey, js.responseData)?.let {
                        _bookData.value = Json.decodeFromString<BookData>(it)
                    }
                } else {
                    showToast(context, js.msg, Gravity.TOP)
                }
            } catch (e: Exception) {
                showToast(context, "糟糕,出错了，请稍后再试", Gravity.TOP)
            }
            // This line sits outside the try, so it runs after success, an error code and an
            // exception alike.
            _isBookLoading.value = false
        }
    }
}
