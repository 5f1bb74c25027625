/*
 * Shows a bottom comment sheet over a dimmed backdrop, with an input row for posting a comment and
 * a scrolling list of existing comments. PlOverlay holds no data of its own beyond the draft text
 * and scroll position: the caller passes in every flag, result code and the comment list, and
 * receives dismiss, submit and load-more events through callbacks. PlItem draws one comment. The
 * list's scroll state drives load-more requests, so reaching the end of the list is what asks the
 * caller for the next page. Result codes arrive as strings and pick which content appears below
 * the input row.
 */
package com.valnetro.wyy1.feature.book

import android.annotation.SuppressLint
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.rememberAsyncImagePainter
import com.valnetro.wyy1.R
import com.valnetro.wyy1.feature.index.pages.search.nullData
import com.valnetro.wyy1.model.PlData
import com.valnetro.wyy1.model.UserLoginData
import com.valnetro.wyy1.ui.myapp.formatTimestampToCustomDate
import com.valnetro.wyy1.ui.theme.dianPing
import com.valnetro.wyy1.ui.theme.formchapname
import com.valnetro.wyy1.ui.theme.huiSe3
import com.valnetro.wyy1.ui.theme.nan

/**
 * Stateless from the caller's view: showOverlay drives visibility and the backdrop, isPlLoading
 * swaps the body for a spinner, plCode picks list or empty view, isMorePl and isLoadMorePl gate
 * paging, and isPlSet locks the submit button; events go out through onDismiss, onSetPl and
 * ongetpl.
 */
@SuppressLint("RememberReturnType")
@Composable
fun PlOverlay(
    showOverlay: Boolean,
    isMorePl:Boolean,
    isLoadMorePl: Boolean,
    isLogin: Boolean,
    isPlSet: Boolean,
    plSetCode: String,
    userLoginData: UserLoginData,
    plCode:String,
    isPlLoading:Boolean,
    plData: List<PlData>,
    onDismiss: () -> Unit,
    onSetPl:(content: String) ->Unit,
    ongetpl: () -> Unit = {}, // 加载更多评论
) {
    val context = LocalContext.current
    // Draft comment text; remembered so typing survives recomposition, but it is lost when the
    // overlay leaves composition.
    var message by remember { mutableStateOf("") }
    // Shared by the LazyColumn below and the load-more check above it, so the check sees the
    // list's real scroll position.
    val listState = rememberLazyListState()
    // Backdrop opacity fades between 0 and 0.5 over 500 ms, following showOverlay, so the scrim
    // fades out while the sheet slides away.
    val alpha by animateFloatAsState(
        targetValue = if (showOverlay) 0.5f else 0f,
        animationSpec = tween(durationMillis = 500)
    )
    // Reading listState.layoutInfo here subscribes this composable to layout changes, so scrolling
    // the list re-runs this check.
    if (plData.isNotEmpty()) {
        val layoutInfo = listState.layoutInfo
        // With nothing laid out yet, the index falls back to 0.
        val lastVisibleItemIndex = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
        val totalItemsCount = layoutInfo.totalItemsCount
        // Asks for more once the last visible index is within three items of the total, counting
        // the footer row. Example: 21 items (20 comments plus footer), last visible index 19 gives
        // 2, which is in 1..3, so ongetpl runs. The check runs in the body, so it repeats on every
        // recomposition while true; isMorePl and isLoadMorePl are its only gates here.
        if (isMorePl  && totalItemsCount - lastVisibleItemIndex in 1..3 && isLoadMorePl) {
            ongetpl()
        }
    }
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    // A submit result code of "200" resets the draft during composition, and the reset repeats on
    // each recomposition for as long as plSetCode stays "200".
    if (plSetCode == "200"){
        message = ""
    }
    // Backdrop layer covering the whole screen; its colour uses the animated alpha.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = alpha))
    ) {
        // The sheet slides up from its own full height on show and back down on hide.
        AnimatedVisibility(
            visible = showOverlay,
            enter = slideInVertically(initialOffsetY = { it }),
            exit = slideOutVertically(targetOffsetY = { it })
        ) {
            // Full-screen tap target with no ripple, so tapping outside the sheet calls onDismiss.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clickable(
                        interactionSource = MutableInteractionSource(),
                        indication = null,
                        onClick = onDismiss
                    )
            ) {
                // The sheet fills the bottom 85% of the screen. Its empty click handler consumes
                // taps, so touches inside the sheet do not reach the outer dismiss handler.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .fillMaxHeight(0.85f)
                        .align(Alignment.BottomCenter)
                        .background(Color.White)
                        .clickable(
                            interactionSource = MutableInteractionSource(),
                            indication = null,
                            enabled = true,
                            onClick = {} // Prevent propagation
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Top, // 从顶部依次排列
                        horizontalAlignment = Alignment.Start // 水平方向左对齐
                    ) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 6.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Title and close icon share one weighted Box: the title is centred
                            // across the full width and the icon is pinned to the end, overlapping
                            // the same space.
                            Box(modifier = Modifier.weight(1f)) {
                                Text(
                                    text = "漫评",
                                    fontSize = 20.sp,
                                    modifier = Modifier.align(Alignment.Center)
                                )
                                Icon(
                                    painter = painterResource(R.drawable.close),
                                    contentDescription = "",
                                    modifier = Modifier
                                        .padding(end = 16.dp)
                                        .align(Alignment.CenterEnd)
                                        .size(16.dp)
                                        .clickable(
                                            interactionSource = MutableInteractionSource(),
                                            indication = null,
                                            onClick = onDismiss
                                        ),
                                    tint = Color.Black
                                )

                            }
                        }
                        // While loading, the spinner replaces both the input row and the list, not
                        // only the list.
                        if (isPlLoading){
                            Box(
                                modifier = Modifier
                                    .fillMaxSize()
                            ){
                                CircularProgressIndicator(
                                    modifier = Modifier.align(Alignment.Center)
                                )
                            }
                        }
                        else{
                            Row(
                                modifier = Modifier
                                    .padding(horizontal = 16.dp, vertical = 12.dp)
                                    .fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.Bottom
                            ) {
                                // The model is either a URL string built from the user's pic field
                                // or a drawable resource id; rememberAsyncImagePainter accepts
                                // either type, so logged-out users get the bundled placeholder
                                // avatar.
                                val bm = if (isLogin) {
                                    "https://cdn.example/" + userLoginData.pic
                                } else {
                                    R.drawable.ddvv
                                }
                                val picPainter = rememberAsyncImagePainter(
                                    model = bm
                                )
                                Image(
                                    painter = picPainter,
                                    contentDescription = "User Avatar",
                                    modifier = Modifier
                                        .size(50.dp)
                                        .clip(CircleShape)
                                        .border(1.dp, nan, CircleShape)
                                )
                                Spacer(modifier = Modifier.width(16.dp))
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .background(
                                            Color.LightGray.copy(alpha = 0.2f),
                                            RoundedCornerShape(6.dp)
                                        )
                                        .padding(horizontal = 16.dp, vertical = 12.dp)
                                        .weight(1f),
                                    horizontalArrangement = Arrangement.Start,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // Editing is enabled only when logged in. The field wraps over
                                    // several lines and shows at most 12 before it scrolls.
                                    BasicTextField(
                                        value = message,
                                        onValueChange = { message = it }, // 更新输入内容
                                        modifier = Modifier.fillMaxWidth(),
                                        enabled = isLogin,
                                        readOnly = false,
                                        textStyle = TextStyle(color = Color.Black, fontSize = 16.sp), // 自定义文字样式
                                        singleLine = false,// 设置输入框为多行
                                        maxLines = 12,
                                        decorationBox = { innerTextField ->
                                            Row(modifier = Modifier.fillMaxWidth()) {
                                                // The hint shows only for a logged-in user with an
                                                // empty draft; logged out, the disabled field stays
                                                // blank with no hint.
                                                if (isLogin && message.isEmpty()) {
                                                    Text(
                                                        text = "写下你的想法...",
                                                        color = Color.Gray,
                                                        fontSize = 16.sp
                                                    )
                                                }
                                                innerTextField()
                                            }
                                        },
                                    )
                                }
                                Spacer(modifier = Modifier.width(16.dp))
                                // Submit button colour: dianPing when logged in and no submit is
                                // in progress (isPlSet false), light grey otherwise.
                                Box(
                                    modifier = Modifier
                                        .background(
                                            if (isLogin && !isPlSet) dianPing else Color.LightGray,
                                            RoundedCornerShape(8.dp)
                                        )
                                        .padding(horizontal = 16.dp, vertical = 5.dp)
                                ) {
                                    // The click is gated by isPlSet alone. It hides the keyboard
                                    // and clears focus before passing the current draft, as typed,
                                    // to onSetPl; clearing the draft afterwards depends on
                                    // plSetCode coming back as "200".
                                    Text(
                                        text = "点评",
                                        color = Color.White,
                                        fontSize = 16.sp,
                                        modifier = Modifier.clickable(
                                            interactionSource = MutableInteractionSource(),
                                            indication = null,
                                            enabled = !isPlSet,
                                            onClick = {
                                                keyboardController?.hide()
                                                focusManager.clearFocus()
                                                onSetPl(message)
                                            }
                                        )
                                    )
                                }
                            }
//                            评论区分割线
                            Spacer(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(1.dp) // 分割线的高度
                                    .background(
                                        Color.Gray.copy(alpha = 0.3f)
                                    ) // 设置分割线颜色
                            )
                            // Weighted so the list area takes whatever height is left below the
                            // input row and the divider.
                            Column(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .weight(1f),
                                verticalArrangement = Arrangement.Top, // 从顶部依次排列
                                horizontalAlignment = Alignment.Start // 水平方向左对齐
                            ) {
                                // "200" and "775" both show the list, "774" shows the empty-state
                                // view, and any other code leaves this area blank.
                                when (plCode) {
                                    "200","775" -> {
                                        LazyColumn(
                                            modifier = Modifier.fillMaxSize(),
                                            state = listState
                                        ) {
                                            items(plData) {
                                                PlItem(plData = it)
                                            }
                                            // A footer row appears only for "200": "还有更多评论" while
                                            // isMorePl is true, "已经到底啦" once it is false. A "775"
                                            // list has no footer.
                                            if (plCode == "200" && isMorePl) {
                                                item {
                                                    Row(
                                                        modifier = Modifier
                                                            .fillMaxWidth()
                                                            .padding(horizontal = 16.dp, vertical = 8.dp),
                                                        horizontalArrangement = Arrangement.Center // 水平居中
                                                    ) {
                                                        Text(
                                                            text = "还有更多评论",
                                                            color = Color.Gray,
                                                            textAlign = TextAlign.Center, // 文本居中
                                                            fontSize = 10.sp
                                                        )
                                                    }
                                                }
                                            }
                                            else if (plCode == "200" && !isMorePl){
                                                item{
                                                    Row(
                                                        modifier = Modifier
                                                            .fillMaxWidth()
                                                            .padding(horizontal = 16.dp, vertical = 8.dp),
                                                        horizontalArrangement = Arrangement.Center // 水平居中
                                                    ) {
                                                        Text(
                                                            text = "已经到底啦",
                                                            color = Color.Gray,
                                                            textAlign = TextAlign.Center, // 文本居中
                                                            fontSize = 16.sp
                                                        )
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    "774" -> {
                                        // Empty-comment state, shown with its own drawable and an
                                        // invitation to post the first comment.
                                        nullData(
                                            R.drawable.nullmore,
                                            "沙发空缺中，等你来聊"
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Handle back press
            BackHandler(enabled = showOverlay) {
                // Placed inside the animated content and enabled by showOverlay, so the system
                // back press dismisses the sheet only while it is shown.
                onDismiss()
            }
        }
    }
}

/**
 * Draws one comment: avatar on the left, and a tinted card holding the nickname, star rating, body
 * text, optional chapter label and date.
 */
@Composable
fun PlItem(plData: PlData) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Avatar URL is the fixed prefix plus the comment's pic field; unlike the input row, there
        // is no local fallback image here.
        val picPainter = rememberAsyncImagePainter(
            model = "https://cdn.example/" + plData.pic
        )
        Image(
            painter = picPainter,
            contentDescription = "User Avatar",
            modifier = Modifier
                .size(50.dp)
                .clip(CircleShape)
        )
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp),
            colors = CardDefaults.cardColors(
                containerColor = huiSe3 // 自定义背景颜色
            )
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                verticalArrangement = Arrangement.Top, // 垂直排列
                horizontalAlignment = Alignment.Start // 水平左对齐
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = plData.nick,
                        color = Color.Gray,
                        fontSize = 12.sp,
                    )
                    Spacer(modifier = Modifier.width(2.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(1.dp), // 星星之间的水平间隔
                        verticalAlignment = Alignment.Top
                    ) {
                        // Filled stars, one per rating point; a zero or negative rating draws
                        // none.
                        repeat(plData.starRating) {
                            Icon(
                                painter = painterResource(R.drawable.ic_star), // 实心星星
                                contentDescription = "Full Star",
                                modifier = Modifier.size(10.dp), // 星星尺寸
                                tint = Color.Unspecified
                            )
                        }
                        // 空心星星显示 (5 - ratingCount)
                        val starRatingCount = if (plData.starRating > 0) 5 - plData.starRating else 0
                        // Empty stars pad the rating up to five only when at least one star is
                        // filled. For example, rating 3 gives 3 filled and 2 empty, while rating 0
                        // gives no stars at all. A rating above 5 makes the count negative, so
                        // repeat draws nothing.
                        repeat(starRatingCount) {
                            Icon(
                                painter = painterResource(R.drawable.ic_star_border), // 空心星星
                                contentDescription = "Empty Star",
                                modifier = Modifier.size(11.dp), // 星星尺寸
                                tint = Color.Unspecified
                            )
                        }
                    }
                }
                // Leading and trailing whitespace is trimmed. With softWrap off, lines break only
                // at newlines in the text, at most 8 lines show, and any line too wide ends in an
                // ellipsis.
                Text(
                    text = plData.cont.trim(),
                    fontSize = 16.sp,
                    overflow = TextOverflow.Ellipsis, // 超出显示省略号
                    softWrap = false, // 禁止自动换行
                    maxLines = 8 // 最多显示 8 行
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ){
                    // The weight lets the chapter label take the remaining width and truncate to
                    // one line, keeping the date at the far end. An empty chapname renders an
                    // empty Text, so the date stays right-aligned.
                    Text(
                        text = if (plData.chapname.isNotEmpty()) {
                            "评之："+ plData.chapname
                        } else {
                            ""
                        },
                        color = formchapname,
                        fontSize = 10.sp,
                        modifier = Modifier.weight(1f),
                        overflow = TextOverflow.Ellipsis, // 超出显示省略号
                        softWrap = false, // 禁止自动换行
                        maxLines = 1 // 限制只显示一行
                    )
                    // Only the month and day of addtime are shown, using the "MM-dd" pattern
                    // passed to the shared formatter.
                    Text(
                        text = formatTimestampToCustomDate(plData.addtime, "MM-dd"),
                        color = Color.Gray,
                        fontSize = 12.sp
                    )
                }
            }
        }
    }
}
