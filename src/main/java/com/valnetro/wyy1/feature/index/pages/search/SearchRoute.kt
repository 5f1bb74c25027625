/*
 * Builds the Compose search page: a top bar with a text field and a cancel action, and a body that
 * switches between history plus hot picks and a result area. SearchScreen collects every piece of
 * state from SearchViewModel flows and passes callbacks built from that view model down to
 * TopTextBox, HisSearches and the result list. User input therefore goes up to the view model and
 * returns as new state that recomposes the page. The inText holder links the two halves: the
 * history and close handlers receive it, and TopTextBox receives its value. nullData, with
 * gifEnabledLoader, draws the empty and error views.
 */
package com.valnetro.wyy1.feature.index.pages.search

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.ImageLoader
import coil.compose.AsyncImage
import coil.compose.rememberAsyncImagePainter
import coil.decode.GifDecoder
import com.valnetro.wyy1.R
import com.valnetro.wyy1.model.Book

/**
 * Navigation entry point that only forwards both callbacks, so SearchScreen falls back to its
 * default viewModel() instance for the current owner.
 */
@Composable
fun SearchRoute(
    onSearchBackUp : () -> Unit,
    toBookDetail:(String) -> Unit
){
    SearchScreen(onSearchBackUp,toBookDetail)
}
@Composable
fun SearchScreen(
    onSearchBackUp : () -> Unit,
    toBookDetail:(String) -> Unit = {},
    searchViewModel: SearchViewModel = viewModel<SearchViewModel>()
){
    // Each flow is collected as Compose state, so any new emission from the view model recomposes
    // the branch below that reads it.
    val hisSearches by searchViewModel.hisSearches.collectAsState()
    val searchHotData by searchViewModel.searchHotData.collectAsState()
    val isSearchLoading by searchViewModel.isSearchLoading.collectAsState()
    val searchData by searchViewModel.searchData.collectAsState()
    val isTrueSearch by searchViewModel.isTrueSearch.collectAsState()
    val searchCode by searchViewModel.searchCode.collectAsState()
    val searchMsg by searchViewModel.searchMsg.collectAsState()
    // The holder itself goes to the history and close handlers, and its value goes to TopTextBox,
    // so any value those handlers write reaches the field through TopTextBox's LaunchedEffect. It
    // uses plain remember, so it is lost on recreation, while the field text survives through
    // rememberSaveable.
    val inText = remember { mutableStateOf<String>("") }
    Scaffold(
        topBar = {
            TopTextBox(onSearchBackUp,inText.value,topBarCloseView(searchViewModel,inText),topBarSearchClick(searchViewModel))
        }
    ) { innerPadding ->
        if (isTrueSearch){
            // Reached only when isTrueSearch is true; the loading flag is checked before the
            // result code, so a stale code is never shown while a search is running.
            Box(modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)){
                if (isSearchLoading){
                    Box(modifier = Modifier.fillMaxSize()) {
                        CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                    }
                } else {
                    // Codes are compared as strings: "200" shows the list, "206" shows nullData
                    // with its default image and tip, and any other value, for example "500",
                    // shows the bddata image with searchMsg as the tip.
                    if (searchCode == "200"){
                        // searchLazyContent turns searchData into list items, each wired to
                        // toBookDetail.
                        LazyColumn(modifier = Modifier.fillMaxSize(), content = searchLazyContent(toBookDetail,searchData))
                    } else if (searchCode =="206") {
                        nullData()
                    } else {
                        nullData(R.drawable.bddata, searchMsg)
                    }
                }
            }

        } else {
            // Default page before a search runs: history chips on top, hot books below, in one
            // non-scrolling Column.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
            ) {
                // The history title is passed in as text; the chip handler is built from the view
                // model and the inText holder.
                HisSearches(hisSearches,"搜索记录",hisSearchClick(searchViewModel,inText))
                HotSearch(searchHotData,toBookDetail)
            }
        }

    }

}
/**
 * Lays the hot books out two per row under a fixed title, passing toBookDetail down to each row.
 */
@Composable
fun HotSearch(
    item:List<Book>,
    toBookDetail:(String) -> Unit = {}
){

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(8.dp) // 可选填充
    ) {
        Row(modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp)){
            Text(
                "热门搜索",
                fontSize = 20.sp
            )
        }
        Column(
            modifier = Modifier.fillMaxWidth()
        ) {
            // Pairs books for the rows, for example 5 books give chunks of sizes 2, 2 and 1.
            val twoItem = item.chunked(2)
            twoItem.forEach { chunk ->
                hotSearchData(chunk, toBookDetail)
            }
        }
    }

}

@Composable
fun hotSearchData(
    chunk: List<Book>,
    toBookDetail:(String) -> Unit = {}
){
    // One flag per row, shared by both books in it, so after the first tap neither entry in that
    // row reacts again while this composition lives.
    val isClickable = remember { mutableStateOf(value = true) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        chunk.forEach {
            // Each entry gets weight 1f, so a lone book in the last chunk takes the whole row
            // width instead of half.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .padding(end = 8.dp)
                    .clickable(
                        interactionSource = null,
                        indication = null,
                        enabled = isClickable.value
                    ) {
                        // The flag is cleared before navigating, so a quick second tap on the same
                        // row is ignored.
                        isClickable.value = false
                        toBookDetail(it.acId)
                    }
            ) {
                // Loads acPic from the network and shows the loaderr drawable if loading fails.
                val painter =
                    rememberAsyncImagePainter(
                        model = it.acPic,
                        error = painterResource(R.drawable.loaderr),)
                // A fixed 70 by 93 dp cover, cropped and rounded, keeps every row the same height
                // whatever the source image size.
                Image(
                    painter = painter,
                    contentDescription = null,
                    modifier = Modifier
                        .padding(start = 2.dp, top = 16.dp)
                        .height(93.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .width(70.dp),
                    contentScale = ContentScale.Crop,  // 按需要选择合适的 ContentScale
                )
                Spacer(modifier = Modifier.width(6.dp))
                Column(
                    modifier = Modifier
                        .padding(top = 16.dp)
                        .weight(1f)
                ) {
                    // The name may wrap to two lines and the latest chapter gets one; both end in
                    // an ellipsis when cut.
                    Text(
                        text = it.bookName,
                        color = Color.Black,
                        fontSize = 12.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2
                    )
                    Spacer(modifier = Modifier.height(2.dp))

                    Text(
                        text = it.latestChapterName,
                        color = Color.Gray,
                        fontSize = 10.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )

                }
            }
        }
    }
}

/**
 * Shows a title followed by one chip per string. The parameter name is kept as it stands, although
 * SearchScreen passes the history list here.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun HisSearches(
    hotSearches: List<String>,
    topName: String,
    onSearchClick:(String) -> Unit
){
    Column(
        modifier = Modifier
            .fillMaxWidth()
    ) {
        // The title row fills the width, so it takes the first of the five lines and the chips get
        // at most four.
        FlowRow(
            modifier = Modifier.padding(8.dp), // 可选填充
            maxLines = 5
        ) {
            Row(modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp)){
                Text(
                    topName,
                    fontSize = 20.sp
                )
            }
            // Every chip shares the same handler and passes its own text when tapped.
            hotSearches.forEach { item ->
                ChipItem(item,onSearchClick = onSearchClick)
            }
        }
    }
}
/**
 * Tapping the chip sends its text to onSearchClick with no ripple; the onClick parameter is not
 * used by the body.
 */
@Composable
fun ChipItem(
    text: String,
    onClick : () -> Unit = {},
    onSearchClick: (String) -> Unit = {}
) {
    Box(
        modifier = Modifier
            .padding(end = 6.dp, bottom = 6.dp)
            .background(
                color = Color.LightGray.copy(alpha = 0.2f),
                shape = RoundedCornerShape(8.dp)
            )
            .clickable(interactionSource = null, indication = null){
                onSearchClick(text)
            }
    ) {
        // Long entries are capped at 160 dp and cut with an ellipsis, so one entry cannot take a
        // whole line.
        Text(
            text = text,
            modifier = Modifier
                .widthIn(max = 160.dp)
                .padding(horizontal = 10.dp, vertical = 3.dp),
            fontSize = 12.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

/**
 * Search field with a placeholder, a clear icon and an IME search action, plus a cancel text that
 * hides the keyboard and leaves.
 */
@Composable
fun TopTextBox(
    onSearchBackUp: () -> Unit,
    inText:String = "",
    onCloseSearchView: () -> Unit,
    onSearchClick: (String) -> Unit
) {
    val keyboardController = LocalSoftwareKeyboardController.current
    // textinp keeps the plain string across recreation; text holds the TextFieldValue with its
    // selection and is seeded from textinp with the default selection at the start.
    val textinp = rememberSaveable { mutableStateOf("") }
    val text = remember { mutableStateOf(TextFieldValue(textinp.value)) }
    // Reruns whenever the inText value from the caller changes.
    LaunchedEffect(inText) {
        // An empty inText is ignored, so it never wipes the field; otherwise the cursor goes to
        // the end, for example index 3 for "abc".
        if (inText.length > 0) {
            textinp.value = inText
            text.value = TextFieldValue(
                text = inText,
                selection = TextRange(inText.length)
            )
        }
    }
    Row(
        Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(horizontal = 12.dp, vertical = 12.dp),
        Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {

        Row(
            modifier = Modifier
                .weight(1f)
                .background(
                    color = Color.LightGray.copy(alpha = 0.2f),
                    shape = RoundedCornerShape(26.dp)
                )
                .padding(start = 14.dp, top = 11.dp, end = 14.dp, bottom = 11.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Spacer(Modifier.width(4.dp))
            // Both holders change together so the placeholder, clear icon and search action see
            // the same text.
            BasicTextField(
                value = text.value,
                onValueChange = { newText ->
                    if (newText.text.length<=15) {
                        text.value = newText
                        textinp.value = newText.text
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(color = Color.Black, fontSize = 16.sp), // 文字大小
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Text,
                    imeAction = ImeAction.Search
                ),
                keyboardActions = KeyboardActions(
                    onSearch = {
                        if (textinp.value.length > 0) {
                            // Blank input does not trigger a search; the keyboard is hidden only
                            // after a search is sent.
                            onSearchClick(textinp.value)
                            keyboardController?.hide()
                        }
                    }
                ),
                singleLine = true,
                maxLines = 1,
                decorationBox = { innerTextField ->
                    Row(
                        modifier = Modifier.padding(vertical = 2.dp), // 上下padding
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            painter = painterResource(R.drawable.s3),
                            contentDescription = "搜索",
                            modifier = Modifier
                                .padding(end = 1.dp)
                                .size(16.dp),
                            tint = Color.Gray
                        )
                        Box(
                            modifier = Modifier
                                .padding(horizontal = 10.dp)
                                .weight(1f),
                            contentAlignment = Alignment.CenterStart
                        ) {
                            // The placeholder and the real field share one Box, so the hint
                            // appears in place of the text only while it is empty.
                            if (textinp.value.length==0) {
                                Text(
                                    text = "请输入要看的内容",
                                    color = Color.Gray,
                                    style = TextStyle(fontSize = 14.sp) // 提示文字大小
                                )
                            }
                            innerTextField()
                        }
                        // The clear icon is shown only when there is text, and clearClick receives
                        // both text holders and the close callback.
                        if (textinp.value.length>0) {
                            Icon(
                                painter = painterResource(R.drawable.close),
                                contentDescription = "搜索",
                                modifier = Modifier
                                    .padding(end = 8.dp)
                                    .size(16.dp)
                                    .clickable(
                                        interactionSource = null,
                                        indication = null,
                                        onClick = clearClick(onCloseSearchView, textinp, text)
                                    ),
                                tint = Color.Black
                            )
                        }
                    }
                }

            )

        }
        Spacer(Modifier.width(12.dp))
        // Hides the soft keyboard first, then calls onSearchBackUp.
        Text(
            "取消",
            modifier = Modifier
                .clickable {
                    keyboardController?.hide()
                    onSearchBackUp()
                }
        )
    }
}
/**
 * Each call builds a new Coil loader with GifDecoder added, so a GIF resource is animated instead
 * of showing only a still frame.
 */
fun gifEnabledLoader(context: Context): ImageLoader {
    return ImageLoader.Builder(context)
        .components {
            add(GifDecoder.Factory()) // 添加 GIF 解码器
        }
        .build()
}
/**
 * With no arguments it shows the nulldata image and the default tip; the search error branch
 * passes bddata and the server message.
 */
@Composable
fun nullData(
    imageResource:Int = R.drawable.nulldata,
    tip:String = "什么也木有找到~>_<~"
) {
    val imageLoader = gifEnabledLoader(LocalContext.current)
    Column(
        modifier = Modifier
            .fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The drawable resource id is the model, loaded through the GIF-capable loader and fitted
        // without cropping.
        AsyncImage(
            model = imageResource,
            contentDescription = null,
            imageLoader = imageLoader,
            contentScale = ContentScale.Fit,
        )
        Spacer(Modifier.height(16.dp))
        Text(tip)
    }
}
