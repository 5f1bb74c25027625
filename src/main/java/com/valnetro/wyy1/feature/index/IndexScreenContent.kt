/*
 * Maps each pager page index to its page. Only 排行 and 分类 are told whether they are the page on
 * screen, by comparing page with pagerState.currentPage. An index outside 0 to 3 draws nothing.
 */
package com.valnetro.wyy1.feature.index

import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import com.valnetro.wyy1.feature.index.pages.flpage.FlRoute
import com.valnetro.wyy1.feature.index.pages.phpage.PhRoute
import com.valnetro.wyy1.feature.index.pages.tjpage.TjRoute
import com.valnetro.wyy1.feature.mx.MxRoute

// The pages of DapHangDataPreview.titles: 漫星, 推荐, 排行, 分类
@Composable
fun IndexScreenContent(pagerState: PagerState, onBook: (String) -> Unit) {
    HorizontalPager(state = pagerState) { page ->
        when (page) {
            0 -> MxRoute(onBook)
            1 -> TjRoute(onBook)
            2 -> PhRoute(onBook, isVisible = page == pagerState.currentPage)
            3 -> FlRoute(onBook, isVisible = page == pagerState.currentPage)
        }
    }
}
