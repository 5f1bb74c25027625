/*
 * Draws a 56 dp white bar with one clickable text cell per entry, in list order, each cell taking
 * an equal share of the width. The entry whose route equals currentDestination is drawn bold in
 * du_dao, and the others are grey. A click passes only the entry's index, so the caller decides
 * what happens, for example scrolling a pager to that page.
 */
package com.valnetro.wyy1.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valnetro.wyy1.feature.home.TopLevelDestination
import com.valnetro.wyy1.ui.theme.du_dao

@Composable
fun MyNavigationBar(
    entries: List<TopLevelDestination>,
    currentDestination: String,
    onItemClick: (Int) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .background(Color.White)
    ) {
        // If currentDestination is neither empty nor the route of any entry, no cell is
        // highlighted.
        entries.forEachIndexed { index, item ->
            // Nothing chosen yet means the first page
            val selected = item.route == currentDestination || (currentDestination == "" && index == 0)
            // weight(1f) on every cell gives each of n entries 1/n of the row. With three entries,
            // each cell gets a third.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(56.dp)
                    .clickable { onItemClick(index) },
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = item.title,
                    color = if (selected) du_dao else Color.Gray,
                    fontSize = 16.sp,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
                )
            }
        }
    }
}
