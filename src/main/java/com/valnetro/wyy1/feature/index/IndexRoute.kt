/*
 * Builds a home screen with a row of page titles and a search pill over pager content, with
 * navigation passed in as callbacks. IndexRoute hands its callbacks to IndexScreen, which owns the
 * pager state and passes the current page and a scroll-request lambda down to IndexTopBar. Tapping
 * a title asks the pager to scroll, and the pager's currentPage flows back into the bar to restyle
 * the titles. The titles row and the page count both come from DapHangDataPreview.titles, so title
 * index and page index always match.
 */
package com.valnetro.wyy1.feature.index

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.LocalOverscrollConfiguration
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valnetro.wyy1.R
import com.valnetro.wyy1.model.ui.DapHangDataPreview
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Entry point for navigation; it only forwards both callbacks, so toSearch in IndexScreen keeps
 * its empty default.
 */
@Composable
fun IndexRoute(
    toBookDetail: (String) -> Unit,
    toSearchDetail: () -> Unit,
) {
    IndexScreen(
        toBookDetail = toBookDetail,
        toSearchDetail = toSearchDetail
    )
}


@OptIn(ExperimentalFoundationApi::class)
@Composable
fun IndexScreen(
    toSearch: () -> Unit = {}, toBookDetail: (String) -> Unit = {},
    toSearchDetail: () -> Unit
) {

    // The page count is read through a lambda, so the pager reads the current size of titles; the
    // screen opens on the second page, index 1.
    val pagerState = rememberPagerState(
        initialPage = 1,
        pageCount = { DapHangDataPreview.titles.size })
    val scope = rememberCoroutineScope()

    // scrollToPage is a suspend call, so it runs in a scope tied to this composition; it jumps
    // straight to the page without an animated swipe.
    val onTopNavigateClick: (Int) -> Unit = { index ->
        scope.launch {
            pagerState.scrollToPage(index)
        }
    }

    // toSearchDetail is the fourth positional argument, matching IndexTopBar's toSearchDetail
    // parameter.
    Scaffold(topBar = {
        IndexTopBar(
            toSearch = toSearch,
            currentPage = pagerState.currentPage,
            onTopNavigateClick = onTopNavigateClick, toSearchDetail
        )
    }) { it ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(it),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Providing null removes the overscroll effect for everything inside, including the
            // pager content.
            CompositionLocalProvider(LocalOverscrollConfiguration provides null) {
                // The same pagerState goes to the content, so a swipe there changes currentPage
                // and restyles the top bar titles.
                IndexScreenContent(pagerState = pagerState, onBook = toBookDetail)
            }

        }
    }
}


/**
 * Stateless about pages: it only reads currentPage and reports taps, so the pager stays the single
 * source of the selected index.
 */
@Composable
fun IndexTopBar(
    toSearch: () -> Unit, currentPage: Int, onTopNavigateClick: (Int) -> Unit,
    toSearchDetail: () -> Unit = {}
) {

    // 按钮是否可点击（true=可点，false=置灰）
    val isClickable = remember { mutableStateOf(true) }
    // 协程作用域，用于启动延时任务（重置按钮可点击状态）
    val coroutineScope = rememberCoroutineScope()
    Column(
        modifier = Modifier
            .background(color = Color.White)
            .statusBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        Row(
            modifier = Modifier
                .background(color = Color.White)
                .fillMaxWidth()
                .padding(start = 16.dp, top = 6.dp, end = 16.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Row(
                modifier = Modifier.height(33.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Each title animates its font size over 300 ms, growing to 22 sp when selected
                // and shrinking to 16 sp otherwise; color and weight switch at once.
                DapHangDataPreview.titles.forEachIndexed { index, item ->
                    val textSize = animateFloatAsState(
                        targetValue = if (index == currentPage) 22f else 16f,
                        animationSpec = tween(durationMillis = 300),
                        label = ""
                    )

                    // Each title has a fixed 45 dp width and no ripple, so a size change does not
                    // shift the other titles sideways.
                    Text(
                        text = item.tyname,
                        modifier = Modifier
                            .clickable(
                                indication = null,
                                interactionSource = MutableInteractionSource(),
                                onClick = {
                                    onTopNavigateClick(index)
                                })
                            .width(45.dp),
                        color = if (index == currentPage) Color.Black else Color.Gray,
                        fontSize = textSize.value.sp,
                        fontWeight = if (index == currentPage) FontWeight.Bold else FontWeight.Normal
                    )
                    // A 13 dp gap follows only the selected title and the last one. For example,
                    // with three titles and page 1 selected, gaps follow index 1 and index 2.
                    if (index == currentPage || index == DapHangDataPreview.titles.size - 1) Spacer(
                        Modifier.width(13.dp)
                    )
                }
            }

            // The enabled flag works as a tap throttle: any tap inside the 500 ms window is
            // ignored, so a double tap cannot fire toSearchDetail twice.
            Row(
                modifier = Modifier
                    .background(
                        color = Color.LightGray.copy(alpha = 0.2f),
                        shape = RoundedCornerShape(26.dp)
                    )
                    .padding(4.dp)
                    .padding(horizontal = 6.dp)
                    .clickable(
                        interactionSource = null,
                        indication = null,
                        enabled = isClickable.value
                    ) {
                        // 点击后立即置灰（禁用按钮）
                        isClickable.value = false

                        toSearchDetail.invoke()
                        // 启动延时任务，500ms后恢复可点击
                        coroutineScope.launch {
                            // If the bar leaves composition during the delay, the scope is
                            // cancelled and the re-enable step never runs. The flag itself is only
                            // held by remember, so it is lost along with the bar.
                            delay(500)
                            isClickable.value = true
                        }

                    },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // The icon is purely visual; the whole pill row handles the tap.
                Icon(
                    painter = painterResource(R.drawable.s3),
                    contentDescription = "搜索",
                    modifier = Modifier.size(16.dp),
                    tint = Color.Gray
                )
                Spacer(Modifier.width(4.dp))
                Text(
                    text = "风起苍岚",
                    modifier = Modifier.padding(start = 3.dp, end = 6.dp),
                    color = Color.Gray,
                    fontSize = 12.sp,
                )
            }
        }
        // A 1 dp divider at 30 percent gray marks the bottom edge of the top bar.
        Spacer(
            Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(color = Color.Gray.copy(alpha = 0.3f))
        )

    }
}
