/*
 * Renders a reader screen for one chapter as a vertical list of full-width images, with a top bar
 * and a bottom bar that slide in and out together. BookConScreen collects state from four view
 * models and passes callbacks into BookConTopBar, BookConBottomBar, PlOverlay and chapMore that
 * call back into them. BookConViewModel supplies the chapter pictures, ids and paging, ScViewModel
 * the sc flag, PlViewModel the pl data and ChapMoreViewModel the chapter list. One showBookConBar
 * flag, changed by taps, by scrolling and by the back handler, drives both bar animations and
 * whether the system status bar is visible. Moving between chapters goes through toBookConRead,
 * while nearing the list end appends the next chapter through moreData; showToast keeps at most
 * one toast on screen through the shared currentToast field.
 */
package com.valnetro.wyy1.feature.bookcon

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.valnetro.wyy1.R
import com.valnetro.wyy1.feature.book.ChapMoreViewModel
import com.valnetro.wyy1.feature.book.PlOverlay
import com.valnetro.wyy1.feature.book.PlViewModel
import com.valnetro.wyy1.feature.book.ScViewModel
import com.valnetro.wyy1.feature.book.chapMore
import com.valnetro.wyy1.feature.index.pages.search.gifEnabledLoader
import com.valnetro.wyy1.ui.myapp.setPotdonghua

/**
 * Shared by every showToast call so that a new toast can cancel the one still showing; it is null
 * until the first call and then holds the last toast shown.
 */
var currentToast: Toast? = null
/**
 * Entry point that forwards the three navigation callbacks to BookConScreen, so every view model
 * there takes its viewModel() default.
 */
@Composable
fun BookConRoute(
    onBookConBackUp:()->Unit,
    toBookDetail:(acid:String)->Unit,
    toBookConRead:(acid:String,chapid:String)->Unit,
    ){

    BookConScreen(
        onBookConBackUp = onBookConBackUp,
        toBookDetail = toBookDetail,
        toBookConRead = toBookConRead,
    )
}


/**
 * Each view model defaults to viewModel(), which scopes it to the current ViewModelStoreOwner so
 * its state outlives recomposition; callers can pass their own instances instead.
 */
@Composable
fun BookConScreen(
    viewModel:BookConViewModel = viewModel(),
    onBookConBackUp:()->Unit,
    toBookDetail:(acid:String)->Unit,
    toBookConRead:(acid:String,chapid:String)->Unit,
    chapMoreViewModel:ChapMoreViewModel = viewModel(),
    plViewModel:PlViewModel = viewModel(),
    scViewModel: ScViewModel = viewModel(),

    ){

    // The pl state is collected only to hand it to PlOverlay; this screen sends nothing back to
    // plViewModel except bAcid, bAcVid, chapname and the typed message.
    val plData by plViewModel.plData.collectAsState()
    val isPlLoading by plViewModel.isPlLoading.collectAsState()
    val isMorePl by plViewModel.isMorePl.collectAsState()
    val plCode by plViewModel.plCode.collectAsState()
    val isLogin by plViewModel.isLogin.collectAsState()
    val userLoginData by plViewModel.userLoginData.collectAsState()
    val plSetCode by plViewModel.plSetCode.collectAsState()
    val isPlSet by plViewModel.isPlSet.collectAsState()
    val isLoadMorePl by plViewModel.isLoadMorePl.collectAsState()
    // Visibility of PlOverlay: set by the pl icon in the top bar and cleared only by the overlay's
    // onDismiss.
    var showOverlay by remember { mutableStateOf(false) }

    val bookcondata by viewModel.bookcondata.collectAsState()
    val isBookConLoading by viewModel.isBookConLoading.collectAsState()
    val isMoreData by viewModel.isMoreData.collectAsState()
    val bAcid by viewModel.bAcid.collectAsState()
    val bAcVid by viewModel.bAcVid.collectAsState()
    // The chapter ids and name are read again from the current bookcondata on every composition,
    // so the bars always get the values of the latest loaded data.
    val prevchapid = bookcondata.prevchapid
    val nextchapid = bookcondata.nextchapid
    val chapname = bookcondata.chapname

    val isLoadingSc by scViewModel.isLoadingSc.collectAsState()
    val isYiSc by scViewModel.isYiSc.collectAsState()

    // Runs again whenever bAcVid changes, so the sc state is refreshed for each newly shown
    // chapter; the "2" argument is passed through unchanged.
    LaunchedEffect(key1 = bAcVid) {
        scViewModel.udpsc(
            bAcid,
            bAcVid,
            "2"
        )
    }

//    system bar
    val context = LocalContext.current
    // The composition's context must be an Activity, because the cast here fails for any other
    // context.
    val window = (context as Activity).window
    // Built from the window and its decor view so that the effect below can show or hide the
    // system status bar.
    val controller = WindowInsetsControllerCompat(window, window.decorView)
    var showBookConBar by remember{ mutableStateOf(true) }
    // Keyed on the flag, so the status bar is shown or hidden each time the app bars are.
    LaunchedEffect(showBookConBar) {
        if (showBookConBar){
            controller.show(WindowInsetsCompat.Type.statusBars())
        }else{
            controller.hide(WindowInsetsCompat.Type.statusBars())
        }
    }

//    backhandler
    BackHandler {
        // Sets showBookConBar back to true before calling onBookConBackUp, so the status-bar
        // effect is asked to show the bar again; setPotdonghua gets true here and false in the
        // bottom bar's chapter buttons.
        setPotdonghua(true)
        showBookConBar = true
        onBookConBackUp()
    }

//    half of the screen height
    val screenHeight = LocalConfiguration.current.screenHeightDp/2

//    chap more source and data
    val chapMoreData by chapMoreViewModel.chapMoreData.collectAsState()
    val isChapMoreLoading by chapMoreViewModel.isChapMoreLoading.collectAsState()
    val chapMoreMsg by chapMoreViewModel.chapMoreMsg.collectAsState()
    val chapMoreCode by chapMoreViewModel.chapMoreCode.collectAsState()

    // One scroll state serves the LazyColumn, the scroll effect that hides the bars and the
    // load-more check, so all three read the same position.
    val listState = rememberLazyListState()
    // Visibility of chapMore: set by the first bottom-bar button and cleared by chapMore's
    // onDismiss.
    var chapMoreOverlay by remember { mutableStateOf(false) }
    var scrollIndex by remember{ mutableStateOf(0) }

//   hide or show the bars while scrolling
    LaunchedEffect(listState) {
        // The thresholds form a dead zone: above 150 px hides the bars, below 100 px shows them,
        // and between the two the current state is kept so small jitters do not flicker. The
        // offset is measured inside the current first item, so once a later item is first the
        // bars stay hidden.
        snapshotFlow { listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset }
            .collect { (index, offset)->
                if (index>0 || offset>150){
                    showBookConBar = false
                }
                // Example: index 0 with offset 120 matches neither branch, so the bars keep their
                // current state, while index 0 with offset 80 shows them again.
                if(index==0 && offset<100){
                    showBookConBar = true
                }
            }
    }

//    load the next chapter when the end of the list is near
    if(!bookcondata.piclist.isEmpty()){
        // Falls back to 0 when nothing is laid out yet; with totalItemsCount also 0 the difference
        // below is 0 and no load starts.
        val lastVisibleItemIndex =
            listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0


        // This check runs during composition and reads layoutInfo, so it is evaluated again as
        // scrolling recomposes the screen. Example: with 20 items and last visible index 18 the
        // difference is 2, inside 1..3, so the next chapter is requested. The !isMoreData test
        // stops further moreData calls while that flag is set.
        if (
            listState.layoutInfo.totalItemsCount - lastVisibleItemIndex in 1..3
            && !isMoreData
            ){
            // "notnextid" is the sentinel that the bottom bar and the end-of-list footer also
            // test; when it is set, nothing more is appended.
            if(bookcondata.nextchapid != "notnextid"){
                viewModel.moreData(
                    bAcid,
                    bookcondata.nextchapid
                )
            }
        }
    }


    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White),
        contentAlignment = Alignment.TopStart
    ) {
        // While isBookConLoading is true only a centred spinner is shown in place of the list, and
        // the bars are still drawn over it.
        if (isBookConLoading){
            CircularProgressIndicator(
                modifier = Modifier
                    .align(Alignment.Center)
            )
        }else{
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(Unit) {
                        // A tap that passes the guard flips the bars, and the status bar follows
                        // through the effect above; pointerInput(Unit) keeps one gesture detector
                        // for the life of the list, and the flag is still read through Compose
                        // state.
                        detectTapGestures(
                            onTap = { offset ->
                                if (offset.y >= 0f && size.height > 0 && screenHeight >= 0) {
                                    showBookConBar = !showBookConBar
                                }
                            }
                        )
                    },
                state = listState,
                horizontalAlignment = Alignment.CenterHorizontally,
            ){
                val piclist = bookcondata.piclist

                // Each entry of piclist becomes one full-width image item, in list order.
                itemsIndexed(piclist) { index, pic ->
                    ShowImage(
                        index,
                        pic,
                        piclist.size
                    )
                }

                // Footer shown while the next chapter is being fetched; it adds one to
                // totalItemsCount in the load-more check.
                if(isMoreData){
                    item {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(color = Color(0xFFF5F5DC))
                        ){
                            Row(
                                modifier = Modifier
                                    .padding(0.dp)
                                    .align(Alignment.BottomCenter)
                            ){
                                CircularProgressIndicator(
                                    color = Color(0xFFFF9933),
                                    strokeWidth = 2.dp,
                                    modifier = Modifier
                                        .size(25.dp)
                                        .padding(2.dp)
                                )
                                Text(
                                    text = "加载中",
                                    color = Color(0xFFFF9933),
                                    fontSize = 16.sp
                                )
                            }
                        }
                    }
                }
                // When no next chapter exists, the list ends with an animated GIF loaded from the
                // app assets through the loader that gifEnabledLoader builds.
                if (bookcondata.nextchapid == "notnextid"){
                    val loader = gifEnabledLoader(context)
                    item {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(color = Color(0xFFF5F5DC))
                        ) {
                            AsyncImage(
                                model = "file:///android_asset/bbbb.gif",
                                contentDescription = null,
                                imageLoader = loader,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .align(Alignment.Center),
                                contentScale = ContentScale.Crop
                            )
                        }
                    }
                }
            }
        }
        // Enters by sliding down from its own full height above and leaves the same way, driven by
        // the same flag as the bottom bar and the status bar.
        AnimatedVisibility(
            modifier = Modifier.align(Alignment.TopCenter),
            visible = showBookConBar,
            enter =  slideInVertically { -it },
            exit =  slideOutVertically { -it  }
        ){
            // The pl icon opens the overlay and asks plViewModel.showPl to load for bAcid; the
            // first icon calls scViewModel.sc with the book and chapter ids.
            BookConTopBar(
                onBookConBackUp,
                toBookDetail,
                bAcid,
                isYiSc,
                chapname,
                onClickPl = {
                    showOverlay = true
                },
                ongetpl = {
                    plViewModel.showPl(
                        bAcid
                    )
                },
                onsetsc = {
                    scViewModel.sc(
                        bAcid,
                        bAcVid
                    )
                }
            )
        }
        // Mirrors the top bar: it slides up from below by its full height and is driven by the
        // same flag.
        AnimatedVisibility(
            modifier = Modifier.align(Alignment.BottomCenter),
            visible = showBookConBar,
            enter = slideInVertically { it },
            exit = slideOutVertically { it }
        ){
            // The first button passes through both onDismiss, which opens chapMore, and
            // onMoreChap, which loads its list for bAcid.
            BookConBottomBar(
                toBookConRead,
                bAcid,
                prevchapid,
                nextchapid,
                isBookConLoading,
                onDismiss = {
                    chapMoreOverlay = true
                },
                onMoreChap={
                    chapMoreViewModel.moreChap(
                        bAcid
                    )
                }
            )
        }
    }


    // Composed after the Box so that it draws above the reader. Sending a message posts it with
    // the current book id, chapter id and chapter name, and ongetpl asks plViewModel.morePl for
    // the next part of the data.
    PlOverlay(
        showOverlay = showOverlay,
        isMorePl = isMorePl,
        isLoadMorePl = isLoadMorePl,
        isLogin = isLogin,
        isPlSet = isPlSet,
        plSetCode = plSetCode,
        userLoginData = userLoginData,
        plCode = plCode,
        isPlLoading = isPlLoading,
        plData = plData,
        onDismiss = {
            showOverlay = false
        },
        onSetPl = { message ->
            plViewModel.onSetPl(
                bAcid,
                bAcVid,
                chapname,
                message
            )
        },
        ongetpl = {
            plViewModel.morePl(
                bAcid
            )
        }
    )

    // chapMore receives bAcVid as clickanid and navigates through the same toBookConRead callback
    // that the bottom bar uses.
    chapMore(
        chapMoreOverlay,
        onDismiss = {
            chapMoreOverlay = false
                    },
        chapmorelist = chapMoreData,
        isChapMoreLoading = isChapMoreLoading,
        toBookConRead = toBookConRead,
        clickanid = bAcVid,
        acid =bAcid
    )
}


/**
 * Loads one picture through Coil at full width and crops it to fit, showing the load drawable
 * until it arrives and loaderr if loading fails.
 */
@Composable
fun ShowImage(
    index:Int,
    imageUrl:String,
    imageSize:Int,
) {
    AsyncImage(
        model = imageUrl ,
        contentDescription = null,
        modifier = Modifier
            .fillMaxWidth(),
        placeholder = painterResource(R.drawable.load),
        error = painterResource(R.drawable.loaderr),
        contentScale = ContentScale.Crop
    )
}

/**
 * The row splits its width 1.2 : 5.5 : 3.5 by weight between the back button, a single-line
 * ellipsized chapter name and a group of three icons; every action is handed to a callback.
 */
@Composable
fun BookConTopBar(
    onBookConBackUp:()->Unit,
    toBookDetail:(acid:String)->Unit= {},
    acid:String="",
    isYiSc:Boolean,


    chapName:String="",

    onClickPl:()->Unit,
    ongetpl:()->Unit,
    onsetsc:()->Unit={},
){
    // statusBarsPadding keeps the row's content below the system status bar, and the white
    // background fills the padded area too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .statusBarsPadding(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Calls onBookConBackUp directly, without the setPotdonghua call or the bar reset that the
        // BackHandler performs.
        IconButton(
            onClick = {
                onBookConBackUp()
            },
            modifier = Modifier
                .weight(1.2f)
        ){
            Icon(
                painter = painterResource(R.drawable.left),
                contentDescription = null,
                modifier = Modifier
                    .size(40.dp)
            )
        }

        Text(
            modifier = Modifier
                .weight(5.5f),
            text = chapName,
            color = Color.Black.copy(0.8f),
            fontSize= 16.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )

        Row(
            modifier = Modifier
                .padding(horizontal = 12.dp)
                .weight(3.5f),
            horizontalArrangement = Arrangement.spacedBy(12.dp, alignment = Alignment.End),
            verticalAlignment = Alignment.Top
        ) {
            // The drawable switches on isYiSc, and the null interactionSource and indication
            // remove the ripple on click.
            Image(
                painter = painterResource(
                    if (isYiSc){
                        R.drawable.lovesel
                    }else{
                        R.drawable.love
                    }
                ),
                contentDescription = "",
                modifier = Modifier
                    .size(25.dp)
                    .clickable(
                        interactionSource = null,
                        indication = null
                    ) {
                        onsetsc()
                    }
            )

            Image(
                painter = painterResource(R.drawable.xiang),
                contentDescription = "",
                modifier = Modifier
                    .size(25.dp)
                    .clickable {
                        toBookDetail(acid)
                    }
            )

            Image(
                painter = painterResource(R.drawable.ping),
                contentDescription = "",
                modifier = Modifier
                    .size(25.dp)
                    .clickable {
                        // One click runs both callbacks: the first sets showOverlay in the screen
                        // and the second starts plViewModel.showPl.
                        onClickPl()
                        ongetpl()
                    }
            )
        }
    }
}

/**
 * Three equal-weight buttons in a 60 dp row. The previous and next buttons are disabled while
 * isBookConLoading is true, and each one checks its sentinel id before it navigates.
 */
@Composable
fun BookConBottomBar(
    toBookConRead:(acid:String,chapid:String)->Unit,
    acid:String,
    prevchapid:String,
    nextchapid:String,
    isBookConLoading: Boolean,
    onDismiss:()->Unit,
    onMoreChap:()->Unit = {}
){
    val context = LocalContext.current
    Row(
        modifier = Modifier
            .background(Color.White)
            .fillMaxWidth()
            .height(60.dp)
            .drawBehind {
                drawRect(
                    color = Color.Gray,
                    topLeft = Offset(0f, 0f),
                    size = Size(size.width, 0.6f),
                    alpha = 0.3f
                )
                drawRect(
                    color = Color.Gray,
                    topLeft = Offset(0f,0f),
                    size = Size(0.6f,size.height),
                    alpha = 0.3f
                )
                drawRect(
                    color = Color.Gray,
                    topLeft = Offset(size.width, 0f),
                    size = Size(0.6f,size.height),
                    alpha = 0.3f
                )
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(vertical = 6.dp)
                .clickable {

                    // Opens the chapMore overlay and starts loading its chapter list for the
                    // current book.
                    onDismiss()
                    onMoreChap()
                },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(
                painter = painterResource(R.drawable.mulu),
                contentDescription = "",
                modifier = Modifier
                    .size(25.dp)
            )
            Spacer(modifier = Modifier.size(5.dp))
            Text(
                text = "目录",
                color = Color.Black,
                style = MaterialTheme.typography.bodySmall

            )
        }

        Column(
            modifier = Modifier
                .weight(1f)
                .padding(vertical = 6.dp)
                .clickable(
                    enabled = !isBookConLoading
                ) {


                    // "notprevid" marks the first chapter, where a toast is shown in place of
                    // navigation; otherwise setPotdonghua(false) runs before toBookConRead opens
                    // the previous chapter.
                    if (prevchapid == "notprevid") {
                       showToast(context,"已经是第一话了~")
                    } else {
                        setPotdonghua(false)
                        toBookConRead(acid,prevchapid)
                    }
                },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(
                painter = painterResource(R.drawable.prev),
                contentDescription = "",
                modifier = Modifier
                    .size(25.dp)
            )
            Spacer(modifier = Modifier.size(5.dp))
            Text(
                text = "上一章",
                color = Color.Black,
                style = MaterialTheme.typography.bodySmall

            )
        }

        Column(
            modifier = Modifier
                .weight(1f)
                .padding(vertical = 6.dp)
                .clickable(
                    enabled = !isBookConLoading
                ) {
                    // "notnextid" marks the last chapter and is handled the same way as the
                    // previous button, with its own toast text.
                    if (nextchapid == "notnextid") {
                        showToast(context,"已经是最后一话了~")
                    } else {
                        setPotdonghua(false)
                        toBookConRead(acid,nextchapid)
                    }
                },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ){
            Image(
                painter = painterResource(R.drawable.next),
                contentDescription = "",
                modifier = Modifier
                    .size(25.dp)
            )
            Spacer(modifier = Modifier.size(5.dp))
            Text(
                text = "下一章",
                color = Color.Black,
                style = MaterialTheme.typography.bodySmall

            )
        }
    }
}


/**
 * Shows a short toast after cancelling the previous one, so quick repeated taps do not queue
 * toasts. The gravity is OR-ed with CENTER_HORIZONTAL, so the default BOTTOM places the toast at
 * the bottom centre with a yOffset of 90 px.
 */
fun showToast(context: Context,tip:String = "出了点小问题",gravity:Int = Gravity.BOTTOM,yOffset:Int = 90) {
    currentToast?.cancel()
    val toast = Toast.makeText(context, tip, Toast.LENGTH_SHORT)
    toast.setGravity(gravity or Gravity.CENTER_HORIZONTAL, 0, yOffset)
    toast.show()
    // Stored only after show() so that the next call can cancel this toast.
    currentToast = toast
}
