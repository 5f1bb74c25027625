package com.valnetro.wyy1.feature.index.pages.tjpage

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import com.valnetro.wyy1.model.Data
import com.valnetro.wyy1.model.Haibao

// The haibao carousel at the top of 推荐
@Composable
fun TjHeader(toBookDetail: (String) -> Unit, data: Data) {
    if (data.haibao.isNotEmpty()) {
        ItemHaiBao(toBookDetail, data.haibao)
    }
}

fun openHaibao(toBookDetail: (String) -> Unit, data: List<Haibao>, page: Int) {
    toBookDetail(data[page].id)
}

// The next page, back to the first after the last
suspend fun scrollToNextPage(pagerState: PagerState, data: List<Haibao>) {
    if (data.isNotEmpty()) {
        pagerState.animateScrollToPage((pagerState.currentPage + 1) % data.size)
    }
}
