/*
 * Builds a two-pane category screen: a scrollable channel list on the left and a pull-to-refresh
 * book list on the right, both fed by state flows from FlViewModel. FlRoute forwards to FlScreen,
 * which asks the model for its first load only once the page becomes visible, then collects the
 * model's flows into Compose state. Tapping a channel calls updateSelectedIndex, and when the
 * index changes while the model's scroll flag is set, the list jumps to the top and the flag is
 * cleared. An htCode of "-999" swaps the right pane for an error box with a retry action; any
 * other code stacks the list, a progress overlay and the refresh indicator in one Box.
 */
package com.valnetro.wyy1.feature.index.pages.flpage

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.valnetro.wyy1.R
import com.valnetro.wyy1.feature.index.pages.phpage.mhxiangxi
import com.valnetro.wyy1.model.Book
import com.valnetro.wyy1.feature.index.pages.phpage.FlViewModel
import com.valnetro.wyy1.feature.index.pages.phpage.TFItemBox
import com.valnetro.wyy1.feature.index.pages.tjpage.ErrorBox
import com.valnetro.wyy1.ui.theme.nan

@OptIn(ExperimentalMaterialApi::class)
@Composable
fun FlRoute(toBookDetail: (String) -> Unit,isVisible: Boolean) {
    FlScreen(toBookDetail =toBookDetail,  isVisible = isVisible)
}

@OptIn(ExperimentalMaterialApi::class)
@Composable
fun FlScreen(toBookDetail: (String) -> Unit={}, model: FlViewModel = viewModel(), isVisible: Boolean = false
) {
    // 用于标记是否已加载过
    var hasLoaded by remember { mutableStateOf(false) }

    // 监听页面可见性变化
    LaunchedEffect(isVisible) {
        // hasLoaded lives in remember, so it survives recomposition but resets if FlScreen leaves
        // composition. Example: isVisible going false→true loads once, and a later true→false→true
        // does not load again while the screen stays composed.
        if (isVisible && !hasLoaded) {
            model.firstLoadData()
            hasLoaded = true
        }
    }

    //书籍数据
    val phdata by model.getPhdata().collectAsState()
    //频道列表
    val phTopList = model.getPhTopList().collectAsState().value
    //当前选择的频道索引
    val selectedIndex by model.getSelectedIndex().collectAsState()
    //频道列表加载
    val isPhLoading = model.isPhLoading().collectAsState().value
    //下拉刷新状态
    val isRefreshing = model.isRefreshing().collectAsState().value
    //状态码码
    val htCode = model.getHtCode().collectAsState().value
    //是否重试请求
    val isAgain = model.isAgain().collectAsState().value

    // scrollToItem 为 true 时，切换频道后滚动到第一行
    val listscrollToItem by model.getListscrollToItem().collectAsState()
    // 下拉刷新状态和函数
    val pullRefreshState = rememberPullRefreshState(
        refreshing = isRefreshing,
        onRefresh = { model.refreshLoadData()
        })
    // 列表滚动状态
    val listState = rememberLazyListState()
    // The effect is keyed on selectedIndex only, so listscrollToItem is read at the moment the
    // index changes, and a change of the flag alone does not re-run it. Clearing the flag
    // afterwards means later index changes do not scroll unless the model sets it again.
    LaunchedEffect(selectedIndex) {
        if (listscrollToItem){
                listState.scrollToItem(0)
                model.updalistscrollToItem(false)
        }
    }
    Row(
        modifier = Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top
    ) {
        // 左侧列表
        Column(
            modifier = Modifier
                .weight(0.25f)
                .verticalScroll(rememberScrollState())
                .padding(top = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Each TFItemBox receives the current selectedIndex to compare with its own index, and
            // the value from its callback goes straight to updateSelectedIndex.
            phTopList.forEachIndexed { index, item ->
                TFItemBox(index, item, selectedIndex) { model.updateSelectedIndex(it) }
            }
        }

        // Because pullRefresh is set on this Box, the pull gesture is detected over the whole
        // right pane, including while the error box is shown.
        Box(
            modifier = Modifier
                .weight(0.75f)
                .pullRefresh(pullRefreshState),  // 设置 pullRefresh 状态在 Box 上

            contentAlignment = Alignment.TopStart
        ) {
            // htCode is matched as a string, so only the exact value "-999" shows the error box;
            // every other value, an empty one included, shows the list.
            when(htCode) {
                "-999" -> {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center){
                        ErrorBox(R.drawable.errdata, isButton = true,  text = "哎呀，访问错误了，重试一下", isAgain = isAgain, onAgain = { model.againLoadData() })
                    }
                } else -> { // 右侧内容区：可下拉刷新
                    LazyColumn(
                        state = listState,
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(horizontal = 6.dp)
                    ) {
                        // The same htdata instance is passed to both itemsIndexed and
                        // htItemContent, so every index handed to htItemContent lies within that
                        // list.
                        val htdata = phdata.htdata
                        itemsIndexed(htdata) { index, _ ->
                            htItemContent(index, htdata, toBookDetail)
                        }
                        item {
                        }
                    }

                    // 加载指示器
                    if (isPhLoading) Box(modifier = Modifier
                        .fillMaxSize()
                        .pointerInput(Unit) {
                            // The overlay is declared after the LazyColumn, so it is drawn above
                            // it and fills the pane. An onTap handler that does nothing still
                            // takes the tap, so the list underneath gets no clicks while
                            // isPhLoading is true.
                            detectTapGestures(
                                onTap = {
                                }
                            )
                        },contentAlignment = Alignment.TopStart){
                        CircularProgressIndicator(Modifier.align(Alignment.Center))
                    }  // 避免加载时进行点击

                    // 下拉刷新指示器
                    PullRefreshIndicator(
                        refreshing = isRefreshing,
                        state = pullRefreshState,
                        modifier = Modifier.align(Alignment.TopCenter),
                        contentColor = nan
                    )
                }
            }
        }
    }
}

@Composable
fun htItemContent(index: Int, htdata: List<Book>, toBookDetail: (String) -> Unit) {
    // There is no bounds check here, so callers must pass an index that lies within htdata.
    mhxiangxi(htdata[index], toBookDetail)
}
