/*
 * Lays out the 书架 screen as a header row of two tab titles over a two-page HorizontalPager. The
 * pager state is the one source for the current tab: each title's size, weight and colour, the
 * 编辑/完成 toggle's visibility and the string passed to both pages all come from currentPage. The
 * history's edit flag is held here and passed down, because its toggle sits in the header.
 */
package com.valnetro.wyy1.feature.shujia

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valnetro.wyy1.feature.shujia.lishi.LsRoute
import com.valnetro.wyy1.feature.shujia.shoucang.SjRoute
import kotlinx.coroutines.launch

// 书架: 历史 (page 0) and 收藏 (page 1)
@Composable
fun ShuJiaRoute(
    toBookDetail: (String) -> Unit,
    toBookConRead: (String, String) -> Unit,
    isScreenVisible: String
) {
    // The count must match the two titles below and the two branches of the when.
    val pagerState = rememberPagerState(pageCount = { 2 })
    // Tab taps need a coroutine, because scrollToPage suspends.
    val scope = rememberCoroutineScope()
    // true: reading; false: the history's edit mode with its checkboxes
    var isExitData by remember { mutableStateOf(true) }
    Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
        Row(
            modifier = Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Each title's index is used as its page number, so this list's order is the pager's
            // order.
            listOf("历史", "收藏").forEachIndexed { index, title ->
                val selected = index == pagerState.currentPage
                Text(
                    text = title,
                    fontSize = if (selected) 22.sp else 16.sp,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                    color = if (selected) Color.Black else Color.Gray,
                    modifier = Modifier.clickable { scope.launch { pagerState.scrollToPage(index) } }
                )
            }
            Spacer(modifier = Modifier.weight(1f))
            // The toggle appears only on 历史; switching tabs leaves isExitData untouched, so coming
            // back shows the mode last chosen.
            if (pagerState.currentPage == 0) {
                Text(
                    text = if (isExitData) "编辑" else "完成",
                    modifier = Modifier.clickable { isExitData = !isExitData }
                )
            }
        }
        // weight(1f) gives the pager the height left below the header.
        HorizontalPager(state = pagerState, modifier = Modifier.weight(1f)) { page ->
            when (page) {
                // Both pages receive currentPage as a string, so each recomposes with the new
                // value whenever the tab changes.
                0 -> LsRoute(toBookDetail, toBookConRead, isExitData, isScreenVisible, pagerState.currentPage.toString())
                1 -> SjRoute(toBookDetail, toBookConRead, isScreenVisible, pagerState.currentPage.toString())
            }
        }
    }
}
