/*
 * Shows a two-pane page: a scrollable left column of labels from phTopList and a right pane
 * listing the books in phData.htdata. Both panes read their state from PhViewModel flows, and the
 * only way back into the view model is through its update and load calls. Tapping a label calls
 * updateSelectedIndex. A selectedIndex change may jump the list to the top, depending on the view
 * model's listscrollToItem flag. The right pane shows the list, with pull-to-refresh and a loading
 * overlay, or an error box with retry when htCode is "-999". Data is first requested only when the
 * page becomes visible.
 */
package com.valnetro.wyy1.feature.index.pages.phpage

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.valnetro.wyy1.R
import com.valnetro.wyy1.feature.index.pages.tjpage.ErrorBox
import com.valnetro.wyy1.model.Book
import com.valnetro.wyy1.ui.theme.nan
import com.valnetro.wyy1.ui.theme.sel_sort

/**
 * Forwards to PhScreen, so PhScreen gets its default PhViewModel from viewModel().
 */
@Composable
fun PhRoute(toBookDetail: (String) -> Unit, isVisible: Boolean) {
    PhScreen(toBookDetail, isVisible = isVisible)
}

@Composable
fun PhScreen(
    toBookDetail: (String) -> Unit, viewModel: PhViewModel = viewModel(), isVisible: Boolean = false
) {
    // Held with remember, so firstLoadData runs once while this composable stays in composition.
    // Hiding and showing the page again does not reload, but leaving composition and coming back
    // resets the flag.
    var hasLoaded by remember { mutableStateOf(false) }
    // Restarts on every isVisible change. A change to false does nothing. A change to true loads
    // only if nothing has been loaded yet.
    LaunchedEffect(isVisible) {
        if (isVisible && hasLoaded.not()) {
            viewModel.firstLoadData()
            hasLoaded = true
        }
    }

    val phData by viewModel.phdata.collectAsState()
    val phTopList by viewModel.phTopList.collectAsState()
    val selectedIndex by viewModel.selectedIndex.collectAsState()
    val isPhLoading by viewModel.isPhLoading.collectAsState()
    val isRefreshing by viewModel.isRefreshing.collectAsState()
    val htCode by viewModel.htCode.collectAsState()
    val isAgain by viewModel.isAgain.collectAsState()

    // A one-shot request from the view model to return the list to its top on the next
    // selectedIndex change.
    val listscrollToItem by viewModel.listscrollToItem.collectAsState()

    val pullRefreshState =
        rememberPullRefreshState(
            refreshing = isRefreshing, onRefresh = {
                viewModel.refreshLoadData()
            })

    val listState = rememberLazyListState()
    // Keyed on selectedIndex, so it also runs on first composition. It scrolls only when the flag
    // is set and then clears it. If the selection changes while the flag is false, the list keeps
    // its scroll position.
    LaunchedEffect(selectedIndex) {
        if (listscrollToItem) {
            listState.scrollToItem(0)
            viewModel.updalistscrollToItem(false)
        }
    }


    Row(modifier = Modifier
        .fillMaxSize()
        ) {
        // 左侧导航栏
        Column(
            modifier = Modifier
                .weight(0.25f)
                .verticalScroll(rememberScrollState())
                .padding(top = 20.dp)
        ) {
            // The position in phTopList is the selection key. Each label reports its own index,
            // and the one equal to selectedIndex is drawn highlighted.
            phTopList.forEachIndexed { index, text ->
                TFItemBox(
                    index = index,
                    text = text,
                    selectedIndex = selectedIndex,
                    onselectedIndex = { viewModel.updateSelectedIndex(it) })
            }
        }

        // Takes the remaining three quarters of the row width. The whole pane, including the error
        // state, receives the pull gesture.
        Box(
            modifier = Modifier
                .weight(0.75f)
                .pullRefresh(pullRefreshState), contentAlignment = Alignment.TopStart,
        ) {
            // "-999" 表示加载出错
            if (htCode != "-999") {
                // Keeps the same listState across recompositions, so the scroll position survives
                // data updates until the effect above resets it.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 6.dp),
                    state = listState // 绑定状态
                ) {
                    // Rows get no explicit key, so each row's remembered state is tied to its
                    // position in htdata rather than to the book.
                    val htdata = phData.htdata
                    itemsIndexed(htdata) { _, item ->
                        mhxiangxi(
                            item = item,
                            toBookDetail = toBookDetail
                        )
                    }
                    // Always appended after the books, so an empty htdata still shows the end
                    // marker.
                    item {
                        NoEndItemBox()
                    }
                }

                // Drawn after the LazyColumn in the same Box, so it sits on top of the list. The
                // empty tap handler consumes taps, so rows underneath do not open while a load is
                // running.
                if (isPhLoading) {
                    // 加载中时拦截点击
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .pointerInput(Unit) {
                                detectTapGestures { }
                            }) {
                        CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                    }
                }

                // Placed last so it draws above both the list and the loading overlay. It shows
                // progress for isRefreshing only, while isPhLoading uses the centred spinner.
                PullRefreshIndicator(
                    refreshing = isRefreshing,
                    state = pullRefreshState,
                    modifier = Modifier.align(Alignment.TopCenter),
                    contentColor = nan
                )
            } else {
                // 加载出错时显示错误图和重试提示
                Box(
                    modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center
                ) {
                    // Tapping retry calls againLoadData. isAgain is passed through unchanged to
                    // ErrorBox.
                    ErrorBox(
                        imageRes = R.drawable.errdata,
                        text = "哎呀，访问错误了，重试一下",
                        isButton = true,
                        isAgain = isAgain,
                        onAgain = { viewModel.againLoadData() })
                }
            }
        }
    }
}

/**
 * One left-column label. The selected label gets a sel_sort background rounded only on its end
 * corners, plus larger bold white text. Tapping calls onselectedIndex even when the label is
 * already selected.
 */
@Composable
fun TFItemBox(
    index: Int, text: String, selectedIndex: Int = 0, onselectedIndex: (Int) -> Unit
) {
    val isSelected = index == selectedIndex // 选中
    val selectedModifier = if (isSelected) {
        Modifier.background(sel_sort, RoundedCornerShape(topEnd = 16.dp, bottomEnd = 16.dp))
    } else {
        Modifier
    }
    val textStyle = if (isSelected) {
        TextStyle(
            color = Color.White,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold  // 加粗显示
        )
    } else {
        TextStyle(
            color = Color.Black,
            fontSize = 15.sp,  // 未选中时字体小一点
            fontWeight = FontWeight.Normal  // 恢复正常字重
        )
    }
    // Padding comes before the background and the click handler, so the highlight and the tap area
    // both sit inside the 12dp/8dp inset.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(top = 12.dp, end = 8.dp, bottom = 12.dp)
            .then(selectedModifier)
            .clickable(interactionSource = null, indication = null) { onselectedIndex(index) },
        contentAlignment = Alignment.TopStart
    ) {
        Text(
            modifier = Modifier
                .align(Alignment.Center)
                .padding(vertical = 4.dp), text = text, style = textStyle
        )
    }
}

/**
 * Draws the same label as TFItemBox but splits the tap into separate callbacks. onscroll defaults
 * to a no-op, so callers that don't scroll can omit it.
 */
@Composable
fun ListItemBox(
    index: Int,
    text: String,
    selectedIndex: Int = 0, onClick: (Int) -> Unit,
    onSelect: (Boolean) -> Unit,
    onscroll: (Boolean) -> Unit={}
) {
    val isSelected = index == selectedIndex // 选中
    val selectedModifier = if (isSelected) {
        Modifier.background(sel_sort, RoundedCornerShape(topEnd = 16.dp, bottomEnd = 16.dp))
    } else {
        Modifier
    }
    val textStyle = if (isSelected) {
        TextStyle(
            color = Color.White,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold  // 加粗显示
        )
    } else {
        TextStyle(
            color = Color.Black,
            fontSize = 15.sp,  // 未选中时字体小一点
            fontWeight = FontWeight.Normal  // 恢复正常字重
        )
    }
    val interactionSources = MutableInteractionSource()
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(top = 12.dp, end = 8.dp, bottom = 12.dp)
            .then(selectedModifier)
            .clickable(interactionSource = interactionSources, indication = null) {
                // onSelect fires only when a different entry is tapped. onClick and onscroll fire
                // on every tap, including a tap on the entry already selected.
                if (!isSelected) {
                    onSelect(true)
                }
                onClick(index)
                onscroll(true)
            },
        contentAlignment = Alignment.TopStart
    ) {
        Text(
            modifier = Modifier
                .align(Alignment.Center)
                .padding(vertical = 4.dp),
            text = text,
            style = textStyle
        )
    }
}

/**
 * One book row: a 100x133dp cropped cover, then name, author, latest chapter and up to three lines
 * of intro. Tapping passes item.acId to toBookDetail.
 */
@Composable
fun mhxiangxi(
    item: Book, toBookDetail: (String) -> Unit = {}
) {
    // Cleared on the first tap, so repeated taps on the same row cannot call toBookDetail again.
    // Nothing in this function sets it back to true while the row keeps its state.
    var isClickable by remember { mutableStateOf(true) } // 控制按钮可用状态
    Row(modifier = Modifier
        .fillMaxWidth()
        .clickable(enabled = isClickable) {
            isClickable = false
            toBookDetail(item.acId)
        }) {
        AsyncImage(
            contentScale = ContentScale.Crop, //图片裁剪以填满容器的宽度或高度，可能裁掉一部分图片，但完全填满，不变形
            model = item.acPic,
            contentDescription = null,
            modifier = Modifier
                .padding(start = 2.dp, top = 16.dp)
                .height(133.dp)
                .clip(
                    RoundedCornerShape(8.dp)
                )
                .width(100.dp),
            placeholder = painterResource(R.drawable.load), // 加载中的占位图
            error = painterResource(R.drawable.loaderr) // 加载失败的错误图
        )

        Spacer(
            modifier = Modifier.width(10.dp)
        )
        // weight(1f) gives the text column the width left after the fixed cover and spacers, so
        // long text is ellipsized instead of pushing the row wider.
        Column(
            modifier = Modifier
                .padding(top = 16.dp)
                .weight(1f)
        ) {
            Text(
                text = item.bookName,
                color = Color.Black,
                fontSize = 16.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Spacer(
                modifier = Modifier.height(4.dp)
            )
            Text(
                text = item.authorName,
                color = Color.Gray,
                fontSize = 14.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // Sits directly under the author with no spacer. Only the intro below gets extra top
            // padding.
            Text(
                text = item.latestChapterName,
                color = Color.Gray,
                fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // The explicit color and fontSize override the same fields of the shadow style, so
            // that style adds only its shadow.
            Text(
                text = item.intro,
                modifier = Modifier.padding(top = 8.dp),
                color = Color.Gray,
                fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 3,
                style = getShadowTextStyle() // 应用阴影样式
            )
        }
        Spacer(
            modifier = Modifier.width(14.dp)
        )
    }
}

// 创建无偏移、无模糊的阴影文本样式
fun getShadowTextStyle() = TextStyle(
    shadow = Shadow()
)

// The end-of-list marker
@Composable
fun NoEndItemBox() {
    // Full width with 16dp vertical padding, so the text is centred in a band below the last book.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 16.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(text = "已经到底啦", color = Color.Gray, fontSize = 12.sp)
    }
}
