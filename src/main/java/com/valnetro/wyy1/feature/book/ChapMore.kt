/*
 * A bottom sheet over a dimmed full-screen layer that slides up from the bottom edge when visible
 * becomes true, and back down when it becomes false. A tap on the dim area calls onDismiss, while
 * the white panel takes its own taps so they never reach the dim layer. While loading, the panel
 * shows a spinner; otherwise it shows a lazy list of chapter names, and a tap on one closes the
 * sheet and then opens that chapter through toBookConRead. The system back button also closes the
 * sheet while it is visible.
 */
package com.valnetro.wyy1.feature.book

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valnetro.wyy1.model.ChapMoreData
import com.valnetro.wyy1.ui.theme.du_dao

// The 目录 overlay: every chapter, the one being read (clickanid) marked; a tap opens that chapter
@Composable
fun chapMore(
    visible: Boolean,
    onDismiss: () -> Unit,
    chapmorelist: List<ChapMoreData>,
    isChapMoreLoading: Boolean,
    toBookConRead: (acid: String, chapid: String) -> Unit,
    clickanid: String,
    acid: String
) {
    // An offset of { it } is the sheet's full height, so it starts and ends just below the screen.
    AnimatedVisibility(
        visible = visible,
        enter = slideInVertically(initialOffsetY = { it }),
        exit = slideOutVertically(targetOffsetY = { it })
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.5f))
                .clickable(interactionSource = MutableInteractionSource(), indication = null, onClick = onDismiss)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(0.7f)
                    .align(Alignment.BottomCenter)
                    .background(Color.White)
                    .clickable(interactionSource = MutableInteractionSource(), indication = null) {}
            ) {
                Text(text = "目录", fontSize = 20.sp, modifier = Modifier.padding(16.dp))
                // ChapMoreViewModel turns loading on at every request, so a list from an earlier
                // opening is hidden behind the spinner until the new one arrives.
                if (isChapMoreLoading) {
                    Box(modifier = Modifier.fillMaxSize()) {
                        CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                    }
                } else {
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        // A row is marked in du_dao and bold when its chapterid equals clickanid.
                        items(chapmorelist) { chap ->
                            val isNow = chap.chapterid == clickanid
                            Text(
                                text = chap.chaptername,
                                color = if (isNow) du_dao else Color.Black,
                                fontWeight = if (isNow) FontWeight.Bold else FontWeight.Normal,
                                fontSize = 16.sp,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // The sheet's flag is cleared first, then the chapter is
                                        // opened. On the reader screen the lambda also replaces
                                        // the chapter entry being read.
                                        onDismiss()
                                        toBookConRead(acid, chap.chapterid)
                                    }
                                    .padding(horizontal = 16.dp, vertical = 12.dp)
                            )
                        }
                    }
                }
            }
        }
        // The BackHandler lives inside AnimatedVisibility, so it exists only while the sheet is
        // composed. enabled = visible turns it off during the exit animation, so a back press then
        // goes to navigation.
        BackHandler(enabled = visible) { onDismiss() }
    }
}
