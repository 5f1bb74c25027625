/*
 * Draws one 收藏 row plus the footer and message shown around the list. The row reads its
 * BookSummary from the list by index and has two tap targets side by side: a weighted inner Row
 * holding the cover and chapter lines, and the fixed-width 续看 column at the end. SjRouteMessage is
 * a grey text placed 120dp from the top.
 */
package com.valnetro.wyy1.feature.shujia.shoucang

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.valnetro.wyy1.R
import com.valnetro.wyy1.feature.index.pages.phpage.NoEndItemBox
import com.valnetro.wyy1.model.BookSummary

// One favourite: a tap opens the detail, 续看 the reader at the chapter read
@Composable
fun SjRouteItem(
    scdata: List<BookSummary>,
    index: Int,
    toBookDetail: (String) -> Unit,
    toBookConRead: (String, String) -> Unit
) {
    // Indexing throws for an index outside the list, so the caller must take the index from this
    // same list.
    val book = scdata[index]
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) lets this area take whatever width the 续看 column leaves, so long names are
        // shortened instead of pushing the column off screen.
        Row(
            modifier = Modifier
                .weight(1f)
                .clickable { toBookDetail(book.id) }
        ) {
            // Coil shows R.drawable.load while loading and R.drawable.loaderr if the image fails.
            // Crop fills the fixed 90 by 120dp frame without stretching.
            AsyncImage(
                model = book.coverPic,
                contentDescription = null,
                modifier = Modifier
                    .padding(top = 16.dp)
                    .height(120.dp)
                    .width(90.dp)
                    .clip(RoundedCornerShape(8.dp)),
                placeholder = painterResource(R.drawable.load),
                error = painterResource(R.drawable.loaderr),
                contentScale = ContentScale.Crop
            )
            Spacer(modifier = Modifier.width(10.dp))
            // The same 16dp top padding as the cover lines the text up with the top of the image.
            Column(modifier = Modifier.padding(top = 16.dp)) {
                Text(text = book.bookName, fontSize = 18.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Spacer(modifier = Modifier.height(10.dp))
                // These two lines are capped at one line with no overflow set, so long chapter
                // names are clipped instead of ending in an ellipsis.
                Text(text = "读到:${book.nowChapterName}", color = Color.Gray, fontSize = 15.sp, maxLines = 1)
                Spacer(modifier = Modifier.height(4.dp))
                Text(text = "最新:${book.latestChapterName}", color = Color.Gray, fontSize = 15.sp, maxLines = 1)
            }
        }
        // A separate clickable, so a tap here runs only the reader action and never the detail
        // action beside it.
        Column(
            modifier = Modifier.clickable { toBookConRead(book.id, book.vid) },
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(painter = painterResource(R.drawable.loadread), contentDescription = null, modifier = Modifier.size(24.dp), tint = Color.Gray)
            Text(text = "续看", color = Color.Gray, fontSize = 14.sp)
        }
    }
}

// The same end-of-list marker as the boards'
@Composable
fun SjRouteFooter() = NoEndItemBox()

@Composable
fun SjRouteMessage(msg: String) {
    // The top padding is the only placement set here; any centring comes from the caller.
    Text(text = msg, color = Color.Gray, fontSize = 16.sp, modifier = Modifier.padding(top = 120.dp))
}
