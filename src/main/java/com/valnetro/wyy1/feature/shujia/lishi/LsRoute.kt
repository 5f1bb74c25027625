/*
 * Shows the reading-history list and an edit mode for selecting and deleting entries, both fed by
 * the history map from LsViewModel. LsScreen collects that map and keeps a parallel list of
 * Boolean flags, one per entry in the map's iteration order. HistoryItem renders each entry and
 * reads and writes its own flag by list index. isExitData chooses the mode: when true, rows open
 * book detail or resume reading; when false, each row shows a CustomCheckbox and a bottom bar
 * offers select-all and delete. Deletion builds a reduced copy of the map and hands it to
 * delHisMan.
 */
package com.valnetro.wyy1.feature.shujia.lishi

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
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
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.valnetro.wyy1.R
import com.valnetro.wyy1.feature.index.pages.search.gifEnabledLoader
import com.valnetro.wyy1.model.ReadHistoryData
import com.valnetro.wyy1.ui.myapp.formatTimestampToCustomDate
import com.valnetro.wyy1.ui.theme.du_dao
import com.valnetro.wyy1.ui.theme.huiSe
import com.valnetro.wyy1.ui.theme.huiSe2

/**
 * Passes everything to LsScreen unchanged and leaves its model parameter at the default, so the
 * view model comes from viewModel() in the current owner.
 */
@Composable
fun LsRoute(
    toBookDetail: (id: String) -> Unit,
    toBookConRead: (id: String, vid: String) -> Unit,
    isExitData: Boolean,
    key: String,
    key2: String
) {
    LsScreen(
        toBookDetail = toBookDetail,
        toBookConRead = toBookConRead,
        isExitData = isExitData,
        key = key,
        key2 = key2
    )
}

/**
 * Keeps selection state local to this composable. Only the copy of history left after a delete is
 * sent back to the model through delHisMan.
 */
@Composable
fun LsScreen(
    model: LsViewModel = viewModel(),
    toBookDetail: (id: String) -> Unit = {},
    toBookConRead: (id: String, vid: String) -> Unit,
    isExitData: Boolean,
    key: String,
    key2: String
) {
    val historyData by model.historyData.collectAsState()
    // remember has no key, so this fill runs only on first composition and gives the first frame
    // one false flag per entry. Later changes to historyData are handled by the LaunchedEffect
    // below.
    val selectedItems = remember { mutableStateListOf<Boolean>().apply { historyData.forEach { _ -> add(false) } } }
    // This is a plain read of the snapshot list, so it is recomputed on every recomposition. Any
    // flag change redraws the delete icon and label colours.
    val isAnySelected =selectedItems.contains(true)
    // On an empty list, all() returns true. Until flags exist, the select-all label therefore
    // reads "取消全选".
    val isAllSelected by remember { derivedStateOf {selectedItems.all { it } } }
    // Each new history map clears every flag and rebuilds one false per entry. For example, after
    // a delete leaves 2 of 3 entries, the list becomes [false, false], so old selections never
    // shift onto different books.
    LaunchedEffect(historyData) {
        selectedItems.clear()
        historyData.forEach { _ -> selectedItems.add(false) }
    }
    // With no history, the empty-state image is shown instead, and neither the list nor the bottom
    // bar appears.
    if (historyData.isNotEmpty()) {
        Box(modifier = Modifier.fillMaxSize()) {
            LazyColumn(modifier = Modifier.fillMaxSize()
                .padding(horizontal = 16.dp),
            ) {
                // entries.toList() walks the map in the same order as the forEach in the delete
                // handler. Both index into selectedItems by that position; an entry the
                // LaunchedEffect has not given a flag yet shows unchecked.
                itemsIndexed(historyData.entries.toList()) { index, item ->
                    HistoryItem(
                        checked = selectedItems.getOrElse(index) { false },
                        onCheckedChange = { selectedItems[index] = it },
                        readHistoryData = item.value,
                        toBookDetail = toBookDetail,
                        toBookConRead = toBookConRead,
                        isExitData = isExitData
                    )
                }
                // Adds a trailing 30dp white spacer after the last history row.
                item {
                    //占位
                    Spacer(
                        modifier = Modifier
                            .background(Color.White)
                            .height(30.dp)
                    )
                }
            }
            // The bottom bar exists only in edit mode. It is aligned to the bottom of the Box, so
            // it sits over the lower part of the list.
            if (!isExitData) {
                Row(modifier = Modifier
                    .height(54.dp)
                    .fillMaxWidth()
                    .background(Color.White)
                    .align(Alignment.BottomCenter)
                    .pointerInput(Unit) {
                        // The empty tap handler consumes taps on the bar, so taps in the gaps
                        // between its buttons do not pass through to rows drawn underneath.
                        detectTapGestures(onTap = {})
                    },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center
                ) {
                    Row(
                        modifier = Modifier.weight(1f), // 给全选按钮相等权重
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            painter = painterResource(R.drawable.tipsel),
                            contentDescription = if (isExitData) "Checked" else "Unchecked",
                            modifier = Modifier
                                .padding(end = 4.dp)
                                .size(20.dp),
                            tint = huiSe2
                        )
                        Text(
                            text = if (isAllSelected) "取消全选" else "全选",
                            fontSize = 16.sp,
                            modifier = Modifier.clickable(interactionSource = null, indication = null) {
                                // The new value is read from isAllSelected before the flags
                                // change. From [true, false] it becomes false, so both flags are
                                // set to true; from [true, true] all flags become false.
                                val newValue = !isAllSelected
                                selectedItems.replaceAll { newValue }
                            }
                        )
                    }

                    // 中间分割线
                    Box(
                        modifier = Modifier
                            .padding(horizontal = 12.dp)
                            .width(1.dp)
                            .height(30.dp) // 控制分割线高度
                            .background(Color.Gray.copy(alpha = 0.4f))
                    )

                    // 删除按钮 (删除图标 + 删除文字)
                    Row(
                        modifier = Modifier.weight(1f), // 让删除按钮有相等的权重
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            painter = painterResource(R.drawable.del),
                            contentDescription = if (isExitData) "Checked" else "Unchecked",
                            modifier = Modifier
                                .padding(end = 4.dp)
                                .size(20.dp),
                            tint =if (isAnySelected) du_dao else huiSe
                        )
                        Text(
                            text = "删除",
                            color = if (isAnySelected) du_dao else huiSe,
                            fontSize = 16.sp,
                            modifier = Modifier.clickable {
                                // unselected positions are marked with "-1"
                                val selectedIndexes = selectedItems.mapIndexed { index, selected ->
                                    if (selected) index else "-1"
                                }
                                // Works on a copy so that historyData itself is left unchanged. If
                                // nothing is selected, the copy still holds every entry and is
                                // passed on whole.
                                var remaining = historyData.toMutableMap()
                                var position = 0
                                // position follows the map's iteration order, which is the same
                                // order used by itemsIndexed, so each flag lines up with its
                                // entry. For example, with three entries and flags [false, true,
                                // false], selectedIndexes is ["-1", 1, "-1"] and only the second
                                // id is removed.
                                historyData.forEach { id, _ ->
                                    if (selectedIndexes[position] != "-1") {
                                        remaining.remove(id)
                                    }
                                    position++
                                }
                                // Hands over the entries to keep, not the ones to delete. The new
                                // map that comes back resets the flags through the LaunchedEffect.
                                model.delHisMan(remaining)
                            }
                        )
                    }

                }
            }
        }

    } else {
        //占位
        val context = LocalContext.current
        // The loader comes from gifEnabledLoader and is passed to AsyncImage for the empty-state
        // drawable.
        val loader = gifEnabledLoader(context)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            AsyncImage(
                model = R.drawable.nullmore,
                contentDescription = null,
                imageLoader = loader,
                contentScale = ContentScale.Fit
            )
        }
    }
}

/**
 * Draws one history row from readHistoryData. The checked state is hoisted: the row only reports
 * toggles through onCheckedChange, and the caller stores the flag.
 */
@Composable
fun HistoryItem(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    readHistoryData: ReadHistoryData,
    toBookDetail: (id: String) -> Unit = {},
    toBookConRead: (id: String, vid: String) -> Unit,
    isExitData: Boolean = true,
) {
    // Starts true and is set to false by the first navigation click. That disables the cover, text
    // and resume clicks so repeated taps cannot start navigation twice. It stays false for as long
    // as this row stays in composition.
    var clickbook by remember { mutableStateOf(true) }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The checkbox appears only in edit mode. In that mode the cover and text clicks do
        // nothing and the resume column is not drawn.
        if (!isExitData) {
            CustomCheckbox(checked, onCheckedChange)
        }
        AsyncImage(
            model = readHistoryData.images,
            contentDescription = null,
            modifier = Modifier
                .padding(start = 2.dp, top = 16.dp)
                .height(120.dp)
                .clip(RoundedCornerShape(size = 8.dp))
                .width(90.dp)
                .clickable(clickbook) {
                    // The cover stays clickable in edit mode but acts only when isExitData is
                    // true. It shows the load drawable while loading and loaderr on error.
                    if (isExitData) {
                        clickbook = false
                        toBookDetail.invoke(
                            readHistoryData.acid
                        )
                    }
                },
            placeholder = painterResource(R.drawable.load),
            error = painterResource(R.drawable.loaderr),
            contentScale = ContentScale.Crop
        )
        Spacer(modifier = Modifier.width(10.dp))
        Column(
            modifier = Modifier
                .padding(top = 16.dp)
                .weight(1f)
                .clickable(interactionSource = null, indication = null, enabled = clickbook) {
                    // Same behaviour as the cover click, but this one has no ripple and is
                    // disabled outright once clickbook is false.
                    if (isExitData) {
                        clickbook = false
                        toBookDetail.invoke(
                            readHistoryData.acid
                        )
                    }
                },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = readHistoryData.name,
                color = Color.Black,
                fontSize = 18.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Spacer(modifier = Modifier.height(10.dp))
            // The read time is formatted with the pattern "MM-dd HH:mm", so it shows month, day,
            // hour and minute only.
            Text(
                text = "阅读时间：${
                    formatTimestampToCustomDate(
                        readHistoryData.time,
                        "MM-dd HH:mm"
                    )
                }",
                color = Color.Gray,
                fontSize = 14.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = "读到:${readHistoryData.chapname}",
                color = Color.Gray,
                fontSize = 15.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = "最新:${readHistoryData.lastChapterName}",
                color = Color.Gray,
                fontSize = 15.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )

        }
        // The resume button appears only in browse mode. It passes both acid and acvid to
        // toBookConRead, whereas the cover and text pass only acid to toBookDetail.
        if (isExitData) {
            Column(
                modifier = Modifier.clickable(clickbook) {
                    clickbook = false
                    toBookConRead.invoke(
                        readHistoryData.acid,
                        readHistoryData.acvid
                    )
                },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Icon(
                    painter = painterResource(R.drawable.loadread),
                    contentDescription = "Unchecked",
                    modifier = Modifier.size(24.dp),
                    tint = Color.Gray
                )
                Text(
                    text = "续看",
                    color = Color.Gray,
                    fontSize = 14.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }
    }

}

/**
 * Acts as a stateless toggle: a tap reports the inverse of checked and does not change anything
 * itself. Checked is shown only by the tint, du_dao when checked and huiSe otherwise, since the
 * drawable is the same in both states.
 */
@Composable
fun CustomCheckbox(checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Icon(
        painter = painterResource(R.drawable.sel),
        contentDescription = if (checked) "Checked" else "Unchecked",
        modifier = Modifier
            .padding(end = 12.dp)
            .size(24.dp)
            .clickable(interactionSource = null, indication = null) { onCheckedChange(!checked) },
        tint = if (checked) du_dao else huiSe
    )
}
