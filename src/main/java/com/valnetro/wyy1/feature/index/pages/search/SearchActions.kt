package com.valnetro.wyy1.feature.index.pages.search

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import com.valnetro.wyy1.feature.index.pages.phpage.mhxiangxi
import com.valnetro.wyy1.model.Book

fun topBarSearchClick(viewModel: SearchViewModel): (String) -> Unit = { viewModel.search(it) }

// Puts the chip's text into the field and searches it
fun hisSearchClick(viewModel: SearchViewModel, inText: MutableState<String>): (String) -> Unit = {
    inText.value = it
    viewModel.search(it)
}

// Back to the history view; the pushed text is reset so the same chip fills the field again
fun topBarCloseView(viewModel: SearchViewModel, inText: MutableState<String>): () -> Unit = {
    inText.value = ""
    viewModel.closeSearch()
}

fun clearClick(
    onCloseSearchView: () -> Unit,
    textinp: MutableState<String>,
    text: MutableState<TextFieldValue>
): () -> Unit = {
    textinp.value = ""
    text.value = TextFieldValue("")
    onCloseSearchView()
}

fun searchLazyContent(toBookDetail: (String) -> Unit, searchData: List<Book>): LazyListScope.() -> Unit = {
    items(searchData) { mhxiangxi(it, toBookDetail) }
}
