/*
 * Shows a loading spinner, a pull-to-refresh list of books, or an error box with retry, chosen
 * from the state flows of IndexViewModel. When the list is shown, it starts with TjHeader and then
 * five titled grids. Each grid splits its books into rows of three cells, and tapping a cell
 * passes the book's acId to the toBookDetail callback. ItemHaiBao adds a horizontal pager that
 * advances every two seconds while the user is not dragging it. DotIndicators marks the pager's
 * current page below it.
 */
package com.valnetro.wyy1.feature.index.pages.tjpage

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.valnetro.wyy1.R
import com.valnetro.wyy1.feature.index.IndexViewModel
import com.valnetro.wyy1.feature.index.pages.search.gifEnabledLoader
import com.valnetro.wyy1.model.Book
import com.valnetro.wyy1.model.Haibao
import com.valnetro.wyy1.ui.theme.nan
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Only forwards the navigation callback, so TjScreen gets its view model from its default
 * viewModel() argument, which is scoped to the current ViewModelStoreOwner.
 */
@Composable
fun TjRoute(
    toBookDetail: (String) -> Unit
) {
    TjScreen(toBookDetail=toBookDetail)
}
@Composable
fun TjScreen(
    viewModel: IndexViewModel= viewModel(),
    toBookDetail: (String) -> Unit = {}
) {
    // Each collected flow triggers recomposition when it changes, and the branches below are
    // re-chosen from the latest values.
    val data by viewModel.data.collectAsState()
    val isTjLoading by viewModel.isTjLoading.collectAsState()
    val isRefreshing by viewModel.isRefreshing.collectAsState()
    val indexBackCode by viewModel.indexBackCode.collectAsState()
    val isAgain by viewModel.isAgain.collectAsState()
    // The indicator's refreshing flag comes from isRefreshing, so after refreshLoadData is called
    // the spinner stays until the view model sets that flow back to false.
    val pullRefreshState = rememberPullRefreshState(
        isRefreshing,
        onRefresh = {viewModel.refreshLoadData()}
    )
    // Loading is checked first, so while isTjLoading is true the spinner replaces both the content
    // and the error box, whatever indexBackCode holds.
    if(isTjLoading){
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart){
            CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
        }
    }else{
        // Only the exact string "-999" switches to the error box; every other value renders the
        // content.
        if(indexBackCode != "-999"){
            Box(modifier = Modifier
                .fillMaxSize()
                .pullRefresh(pullRefreshState),  contentAlignment = Alignment.TopStart) {
                // The list fixes the order and titles of the sections; a section whose list is
                // empty still shows its title, because ItemDataViewGrid draws the title before
                // producing zero rows.
                val items = listOf(
                    Pair(data.jcmh, "精彩漫画"),
                    Pair(data.jrtj, "今日推荐"),
                    Pair(data.rqmh, "人气漫画"),
                    Pair(data.heima, "黑马新漫"),
                    Pair(data.endmh, "完结·一次爽翻天"),
                )
                // Scrolling is turned off during a refresh so the list cannot move under the
                // indicator; the overlay below blocks taps for the same period.
                LazyColumn(modifier = Modifier.background(colorResource(id = R.color.dan_hui)).fillMaxSize(),
                    userScrollEnabled = !isRefreshing
                ) {
                    item {
                        TjHeader(toBookDetail, data)
                    }
                    // Each section is a single lazy item, so its whole grid is composed at once.
                    items.forEach { (books, title) ->
                        item{
                            ItemDataViewGrid(books,title,toBookDetail)
                        }
                    }
                }
                // Declared after the list in the same Box, it sits on top and its empty tap
                // detector takes taps, so no book cell can be opened mid-refresh.
                if (isRefreshing) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(Color.Transparent)
                            .pointerInput(Unit) {
                                detectTapGestures { }
                            }
                    )
                }
                // Declared last so it draws above both the list and the overlay, following the
                // pull distance held in pullRefreshState.
                PullRefreshIndicator(
                    refreshing = isRefreshing,
                    state = pullRefreshState,
                    modifier = Modifier.align(Alignment.TopCenter),
                    contentColor = nan
                )
            }
        }else{
            // isAgain gates both the image tap and the button, so againLoadData cannot be
            // triggered again while the view model holds it false.
            ErrorBox(
                imageRes = R.drawable.errdata,
                text = "哎呀，访问错误了，重试一下",
                isButton = true,
                isAgain = isAgain,
                onAgain = {viewModel.againLoadData()}
            )
        }
    }
}
/**
 * The image and the optional button share onAgain and the isAgain flag, and the image tap shows no
 * ripple because its indication is null; with the defaults, the image is clickable but does
 * nothing.
 */
@Composable
fun ErrorBox(
    imageRes: Int,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
    contentScale: ContentScale = ContentScale.Fit,
    text: String? = null,
    isButton: Boolean = false,
    isAgain: Boolean = true,
    onAgain: () -> Unit = {}
) {
    val context = LocalContext.current
    // The model passed below is a drawable resource id, loaded through the loader from
    // gifEnabledLoader instead of Coil's default one.
    val loader = gifEnabledLoader(context)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(bottom = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        AsyncImage(
            model = imageRes,
            contentDescription = contentDescription,
            imageLoader = loader,
            modifier = Modifier.clickable (
                interactionSource = null,
                indication = null,
                enabled = isAgain
            ) { onAgain() },
            contentScale = contentScale,
        )
        // With a null text, neither the message nor its 8dp top gap is drawn.
        text?.let {
            Text(
                text = it,
                modifier = Modifier.padding(top = 8.dp),
                color = Color.Gray,
                style = MaterialTheme.typography.bodyMedium
            )
        }
        if (isButton) {
            Button(
                onClick = onAgain,
                enabled = isAgain,
            ) {
                Text("重试")
            }
        }

    }
}

/**
 * Worked example: 7 books give chunked(3) rows of 3, 3 and 1, and the last row receives 2 spacers;
 * an empty list yields no rows, only the heading.
 */
@Composable
fun ItemDataViewGrid(
    data:List<Book>,
    toptitle:String="",
    toBookDetail: (String) -> Unit = {}
){
    val rows = data.chunked(3)
    Column(
        modifier = Modifier.padding(start = 14.dp, end=14.dp,bottom = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ){
        // An untitled grid still gets a 12dp gap at its top, so grids stacked in the LazyColumn
        // stay apart.
        if(toptitle!=""){
            Text(text = toptitle,
                modifier = Modifier.padding(bottom = 8.dp),
                style = MaterialTheme.typography.titleLarge)
        }else{
            Spacer(Modifier.height(12.dp))
        }
        rows.forEach { rowData ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // 横向三列
                rowData.forEach { item ->
                    Itemjiugongge(
                        toBookDetail = toBookDetail,
                        item=item,
                        modifier = Modifier.weight(1f)
                    )
                }

                // 不满三列补透明占位，保持对齐
                val empty = 3 - rowData.size
                // chunked(3) never yields more than three items per row, so empty ranges from 0 to
                // 2; a row with one book gets two weight-1 spacers, keeping that cell one third
                // wide like the cells above it.
                repeat(empty) {
                    Spacer(modifier = Modifier.weight(1f))
                }
            }
        }
    }
}
/**
 * Tapping turns isClickable false before calling toBookDetail with acId, so a second tap is
 * ignored; the flag is remembered per cell, so it lasts while this cell stays in composition.
 */
@Composable
fun Itemjiugongge(
    toBookDetail: (String) -> Unit = {},
    item: Book,
    modifier: Modifier = Modifier
) {
    var isClickable by remember { mutableStateOf(true) } // 点击一次后即禁用
    Column(
        modifier = modifier
            .padding(bottom = 8.dp)
            .wrapContentHeight()
            .clickable(enabled = isClickable) {
                isClickable = false
                toBookDetail(item.acId)
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Crop fills the fixed-ratio rounded box, so covers of another shape are trimmed rather
        // than letterboxed; the load drawable shows while the image loads and the loaderr drawable
        // shows on failure.
        AsyncImage(
            model = item.acPic,
            contentDescription = null,
            modifier = Modifier
                .aspectRatio(0.7518797f)
                .clip(RoundedCornerShape(8.dp))
                .fillMaxWidth(),
            placeholder = painterResource(R.drawable.load),
            error = painterResource(R.drawable.loaderr),
            contentScale = ContentScale.Crop
        )
        // Both text lines are capped at one unwrapped, ellipsized line, so every cell in a row has
        // the same text height under its cover.
        Text(
            text = item.bookName,
            modifier = Modifier.padding(top=4.dp),
            style = MaterialTheme.typography.labelLarge.copy(
                fontSize = 14.sp
            ),
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1
        )
        Text(
            text = item.latestChapterName,
            style = MaterialTheme.typography.bodySmall.copy(
                fontSize = 11.sp
            ),
            color = Color.Gray,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1
        )
    }
}

@Composable
fun ItemHaiBao(
    toBookDetail: (String) -> Unit = {},
    data: List<Haibao>
) {
    // 定义pagerState，它包含了总页数
    val pagerState = rememberPagerState(pageCount = { data.size })

    // 监听用户是否正在拖拽
    val isDragged by pagerState.interactionSource.collectIsDraggedAsState()

    // The effect exists only while no drag is in progress: when a drag starts, leaving composition
    // cancels it, and when the drag ends it restarts with a fresh two-second wait.
    if (!isDragged) {

        LaunchedEffect(pagerState) {
            // 首次等待执行
            delay(2000)
            while (true) {
                // NonCancellable lets scrollToNextPage finish even if a drag begins during it; the
                // cancellation then lands at the following delay.
                withContext(NonCancellable) {
                    scrollToNextPage(pagerState, data)
                }
                delay(2000)
            }
        }
    }

    // 整个轮播图容器
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(190.dp)
            .padding(top = 12.dp, bottom = 20.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // 实现轮播图的核心组件
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(
                horizontal = 14.dp
            ),
            pageSpacing = 14.dp
        ) { page ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(10.dp))
                    .background(colorResource(id = R.color.dan_hui)),
                contentAlignment = Alignment.Center
            ) {
                // page runs from 0 to data.size minus one, because the pager's page count is read
                // from data.size.
                AsyncImage(
                    model = data[page].pic,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // The tapped page index is passed to openHaibao together with the list
                            // and the callback.
                            openHaibao(toBookDetail, data, page)
                        },
                    placeholder = painterResource(R.drawable.load),
                    error = painterResource(R.drawable.loaderr),
                    contentScale = ContentScale.Crop
                )
            }
        }

        // 布局中添加指示器
        DotIndicators(
            data.size,
            pagerState.currentPage,
            Modifier.align(Alignment.BottomCenter).padding(8.dp)
        )
    }
}
/**
 * The dot whose index equals currentPage is drawn white.
 */
@Composable
fun DotIndicators(pageCount: Int, currentPage: Int, modifier: Modifier) {
    // The caller passes pagerState.currentPage, so the highlighted dot moves whenever the pager
    // settles on a new page.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // One 10dp circle is drawn per page with 4dp of spacing on each side; a pageCount of zero
        // leaves the row empty.
        repeat(pageCount) { index ->
            val isSelected = currentPage == index
            // Dots that are not selected are gray at 60% alpha, so the white dot stands out
            // against the banner image.
            val color = if (isSelected) Color.White else Color.Gray.copy(alpha = 0.6f)

            Box(
                modifier = Modifier
                    .padding(horizontal = 4.dp)
                    .size(10.dp)
                    .clip(CircleShape)
                    .background(color)
            )
        }
    }
}
