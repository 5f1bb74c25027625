/*
 * Shows one book's detail page: the cover, name, author, rating, a favourite heart, the intro, a
 * chapter list, a guess-you-like grid and a start-reading button pinned to the bottom. On top of
 * the page sit three overlays, for rating, comments and the full chapter list. BookScreen collects
 * the StateFlows of five ViewModels scoped to this navigation entry as Compose state. Clicks call
 * those ViewModels or the navigation lambdas handed down from MainActivity. The overlays are
 * composed after the page inside the outer Box, so they draw above it, and each is opened by a
 * local Boolean held by this screen.
 */
package com.valnetro.wyy1.feature.book

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.valnetro.wyy1.R
import com.valnetro.wyy1.feature.book.pf.PfRouteBackIcon
import com.valnetro.wyy1.feature.book.pf.PfViewModel
import com.valnetro.wyy1.feature.book.pf.RatingStars
import com.valnetro.wyy1.feature.book.pf.startRating
import com.valnetro.wyy1.feature.index.pages.tjpage.ItemDataViewGrid
import com.valnetro.wyy1.ui.theme.du_dao
import com.valnetro.wyy1.ui.theme.huiSe2

/**
 * Keeps the route free of ViewModels: BookScreen's default arguments create them through
 * viewModel(), so a caller can pass its own instead.
 */
@Composable
fun BookRoute(
    onBookBackUp: () -> Unit,
    toBookDetail: (acid: String) -> Unit,
    toBookConRead: (acid: String, chapid: String) -> Unit
) {
    BookScreen(onBookBackUp = onBookBackUp, toBookDetail = toBookDetail, toBookConRead = toBookConRead)
}

@Composable
fun BookScreen(
    viewModel: BookViewModel = viewModel(),
    onBookBackUp: () -> Unit,
    toBookDetail: (acid: String) -> Unit,
    toBookConRead: (acid: String, chapid: String) -> Unit,
    pfViewModel: PfViewModel = viewModel(),
    plViewModel: PlViewModel = viewModel(),
    scViewModel: ScViewModel = viewModel(),
    chapMoreViewModel: ChapMoreViewModel = viewModel()
) {
    val acid = viewModel.acid
    val bookData by viewModel.bookData.collectAsState()
    val isBookLoading by viewModel.isBookLoading.collectAsState()
    // Until the load finishes, this holds whatever BookData() has by default. The loading check
    // below keeps the page from drawing it, but the effect just below still reads it.
    val book = bookData.bookdetailed
    val pfData by pfViewModel.pfData.collectAsState()
    val isLoadingPf by pfViewModel.isLoadingPf.collectAsState()
    val pfCode by pfViewModel.pfCode.collectAsState()
    val isYiSc by scViewModel.isYiSc.collectAsState()
    val plSetCode by plViewModel.plSetCode.collectAsState()
    val chapMoreData by chapMoreViewModel.chapMoreData.collectAsState()
    val isChapMoreLoading by chapMoreViewModel.isChapMoreLoading.collectAsState()
    // These flags use remember, not saved state, so each starts false whenever this screen enters
    // composition again.
    var ratingOverlay by remember { mutableStateOf(false) }
    var plOverlay by remember { mutableStateOf(false) }
    var chapMoreOverlay by remember { mutableStateOf(false) }

    // The favourite state is only asked for (isSet "2") once startChapterId is filled by the
    // detail load. The effect is keyed on that id, so it runs again only when the id changes.
    LaunchedEffect(book.startChapterId) {
        if (book.startChapterId != "") scViewModel.udpsc(acid, book.startChapterId, "2")
    }
    // PlOverlay clears its draft while plSetCode is "200": move it off after a post
    LaunchedEffect(plSetCode) {
        if (plSetCode == "200") plViewModel.onSetPlCode()
    }

    Box(modifier = Modifier.fillMaxSize().background(Color.White)) {
        Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
            // The back arrow comes before the loading check, so the user can leave while the page
            // is still loading.
            Box(modifier = Modifier.clickable { onBookBackUp() }) { PfRouteBackIcon() }
            if (isBookLoading) {
                Box(modifier = Modifier.fillMaxSize()) {
                    CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                }
                // return@Column ends the Column early, so neither the list nor the start-reading
                // button is composed while loading. The overlays after the Column are still
                // composed.
                return@Column
            }
            // weight(1f) gives the list only the height left after the back arrow and the button,
            // which keeps the button pinned at the bottom.
            LazyColumn(modifier = Modifier.weight(1f)) {
                item {
                    Row(modifier = Modifier.padding(horizontal = 16.dp)) {
                        AsyncImage(
                            model = book.coverPic,
                            contentDescription = null,
                            modifier = Modifier
                                .width(100.dp)
                                .height(133.dp)
                                .clip(RoundedCornerShape(8.dp)),
                            placeholder = painterResource(R.drawable.load),
                            error = painterResource(R.drawable.loaderr),
                            contentScale = ContentScale.Crop
                        )
                        Spacer(modifier = Modifier.width(12.dp))
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(text = book.bookName, fontSize = 20.sp)
                            Text(text = book.authorName, color = Color.Gray)
                            // If tags is null, orEmpty turns it into an empty list, so only the
                            // category and two spaces are shown.
                            Text(text = book.categoryName + "  " + book.tags.orEmpty().joinToString(" "), color = Color.Gray)
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // The score is divided by 10 for both the stars and the label. A
                                // score of 85 shows 8.5 stars and " 8.5分".
                                RatingStars(pfData.score / 10f)
                                Text(text = " ${pfData.score / 10f}分 ${pfData.hitCount}人评分", color = huiSe2, fontSize = 12.sp)
                            }
                            Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text(text = "评分", modifier = Modifier.clickable {
                                    // The rating overlay opens only when startPf returns true.
                                    // What that check needs is decided inside PfViewModel.
                                    if (pfViewModel.startPf()) ratingOverlay = true
                                })
                                Image(
                                    painter = painterResource(if (isYiSc) R.drawable.lovesel else R.drawable.love),
                                    contentDescription = if (isYiSc) "已收藏" else "收藏",
                                    modifier = Modifier
                                        .size(25.dp)
                                        .clickable { scViewModel.sc(acid, book.startChapterId) }
                                )
                                Text(text = "漫评", modifier = Modifier.clickable {
                                    // The overlay is shown before the comments are requested, so
                                    // it appears at once in its loading state.
                                    plOverlay = true
                                    plViewModel.showPl(acid)
                                })
                            }
                        }
                    }
                    Text(text = book.intro, color = Color.Gray, modifier = Modifier.padding(16.dp))
                    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                        Text(text = "章节", fontSize = 18.sp)
                        Text(text = "目录", modifier = Modifier.clickable {
                            chapMoreOverlay = true
                            // The full chapter list is fetched again every time the 目录 overlay is
                            // opened.
                            chapMoreViewModel.moreChap(acid)
                        })
                    }
                }
                items(bookData.chaplist) { chap ->
                    Text(
                        text = chap.chaptername,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { toBookConRead(acid, chap.chapterid) }
                            .padding(horizontal = 16.dp, vertical = 10.dp)
                    )
                }
                item {
                    // Tapping a book in the grid pushes another book page on top of this one.
                    ItemDataViewGrid(bookData.guesslike, "猜你喜欢", toBookDetail)
                }
            }
            Button(
                onClick = { toBookConRead(acid, book.startChapterId) },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = du_dao)
            ) {
                Text(text = "开始阅读")
            }
        }

        startRating(
            ratingOverlay = ratingOverlay,
            isLoadingPf = isLoadingPf,
            pfCode = pfCode,
            onDismiss = { ratingOverlay = false },
            onFaBuPf = { stars, message -> pfViewModel.faBuRating(acid, stars, message) }
        )
        // Each collectAsState().value here works like the delegated values above: a change in any
        // of these flows recomposes this screen.
        PlOverlay(
            showOverlay = plOverlay,
            isMorePl = plViewModel.isMorePl.collectAsState().value,
            isLoadMorePl = plViewModel.isLoadMorePl.collectAsState().value,
            isLogin = plViewModel.isLogin.collectAsState().value,
            isPlSet = plViewModel.isPlSet.collectAsState().value,
            plSetCode = plSetCode,
            userLoginData = plViewModel.userLoginData.collectAsState().value,
            plCode = plViewModel.plCode.collectAsState().value,
            isPlLoading = plViewModel.isPlLoading.collectAsState().value,
            plData = plViewModel.plData.collectAsState().value,
            onDismiss = { plOverlay = false },
            onSetPl = { message -> plViewModel.onSetPl(acid, message = message) },
            ongetpl = { plViewModel.morePl(acid) }
        )
        // No chapter is open on this page, so clickanid is left empty instead of naming one to
        // highlight.
        chapMore(
            chapMoreOverlay,
            onDismiss = { chapMoreOverlay = false },
            chapmorelist = chapMoreData,
            isChapMoreLoading = isChapMoreLoading,
            toBookConRead = toBookConRead,
            clickanid = "",
            acid = acid
        )
    }
}
