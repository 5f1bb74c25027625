/*
 * Builds the app's home shell: a three-page horizontal pager above a navigation bar, plus an
 * update dialog driven by HomeViewModel state. HomeRoute hands its navigation callbacks to
 * HomeScreen2, which routes them into the per-tab screens. Pages change only through navigation
 * bar taps, which record the selected route and animate the pager to the tapped index. While the
 * model reports that an update is needed, UpdateDialog is shown; confirming opens the download URL
 * in a browser through openUpdatePage, and dismissing asks the model to hide the dialog.
 */
package com.valnetro.wyy1.feature.home

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.valnetro.wyy1.component.MyNavigationBar
import com.valnetro.wyy1.feature.index.IndexRoute
import com.valnetro.wyy1.feature.me.MeRoute
import com.valnetro.wyy1.feature.shujia.ShuJiaRoute
import com.valnetro.wyy1.model.UpdateInfo
import com.valnetro.wyy1.ui.theme.du_dao
import com.valnetro.wyy1.ui.theme.huiSe
import kotlinx.coroutines.launch

/**
 * Entry point for the home destination; it forwards the book-detail, search and reading callbacks
 * to HomeScreen2.
 */
@Composable
fun HomeRoute(
    finishSplash: () -> Unit,
    toBookDetail: (String) -> Unit,
    toSearchDetail: () -> Unit,
    toBookConRead: (String, String) -> Unit
) {
    HomeScreen2(
        toBookDetail = toBookDetail,
        toSearchDetail = toSearchDetail,
        toBookConRead = toBookConRead
    )
}

/**
 * With beyondViewportPageCount 0 and pages keyed by index, only the current page stays composed,
 * so a tab's screen leaves composition when another tab is selected. HomeScreen below keeps all
 * three composed instead.
 */
@Composable
fun HomeScreen2(
    toBookDetail: (String) -> Unit = {},
    toSearchDetail: () -> Unit,
    toBookConRead: (String, String) -> Unit,
    model: HomeViewModel = viewModel()
) {
    // The page count of 3 must match the three branches of the when below, and the order of
    // TopLevelDestination entries, because a tapped entry's index is used directly as the page
    // index.
    val pagerState = rememberPagerState(pageCount = { 3 })
    // rememberSaveable keeps the selected route across activity recreation.
    var currentDestination by rememberSaveable { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    val context = LocalContext.current
    // collectAsState recomposes this screen whenever the model's flows emit, which is how the
    // dialog appears or disappears.
    val isNeedUpd by model.isNeedUpd.collectAsState()
    val updData by model.updData.collectAsState()

    Column(Modifier.fillMaxSize()) {
        // Swiping is disabled, so only onItemClick moves between pages.
        HorizontalPager(
            modifier = Modifier.weight(1f),
            state = pagerState,
            beyondViewportPageCount = 0,
            userScrollEnabled = false,
            key = { it },
        ) { page ->
            val isScreenVisible = page == pagerState.currentPage
            when (page) {
                0 -> IndexRoute(toBookDetail, toSearchDetail)
                1 -> ShuJiaRoute(
                    toBookDetail = toBookDetail,
                    toBookConRead = toBookConRead,
                    isScreenVisible = pagerState.currentPage.toString()
                )

                2 -> MeRoute(isScreenVisible)
            }
        }

        // 1dp divider line drawn in gray at 30% alpha between the pager and the navigation bar.
        Spacer(Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(Color.Gray.copy(alpha = 0.3f)))

        MyNavigationBar(
            entries = TopLevelDestination.entries,
            currentDestination = currentDestination,
            onItemClick = { index ->
                currentDestination = TopLevelDestination.entries[index].route
                scope.launch {
                    pagerState.animateScrollToPage(index)
                }
            }
        )
    }
    // Dismissing calls hideUpdateDialog, which is expected to reset isNeedUpd. Confirming leaves
    // the dialog in place after the browser opens.
    if (isNeedUpd) {
        UpdateDialog(
            onConfirm = {
                openUpdatePage(context, updData.downapp)
            },
            onDismiss = { model.hideUpdateDialog() },
            updData = updData
        )
    }
}


/**
 * Same layout as HomeScreen2, except that beyondViewportPageCount 2 keeps all three pages composed
 * even while off screen, and pages carry no explicit key.
 */
@Composable
fun HomeScreen(
    toBookDetail: (String) -> Unit = {},
    toSearchDetail: () -> Unit,
    toBookConRead: (String, String) -> Unit,
    model: HomeViewModel = viewModel()
) {
    var currentDestination by rememberSaveable { mutableStateOf("") }
    val pagerState = rememberPagerState(pageCount = { 3 })
    val scope = rememberCoroutineScope()

    val context = LocalContext.current
    val isNeedUpd by model.isNeedUpd.collectAsState()
    val updData by model.updData.collectAsState()

    Column(Modifier.fillMaxSize()) {
        HorizontalPager(
            modifier = Modifier.weight(1f),
            state = pagerState,
            beyondViewportPageCount = 2,
            userScrollEnabled = false,
        ) { page ->
            val isScreenVisible = page == pagerState.currentPage
            when (page) {
                0 -> IndexRoute(toBookDetail, toSearchDetail)
                1 -> ShuJiaRoute(
                    toBookDetail = toBookDetail,
                    toBookConRead = toBookConRead,
                    isScreenVisible = pagerState.currentPage.toString()
                )

                2 -> MeRoute(isScreenVisible)
            }
        }

        Spacer(Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(Color.Gray.copy(alpha = 0.3f)))

        MyNavigationBar(
            entries = TopLevelDestination.entries,
            currentDestination = currentDestination,
            onItemClick = { index ->
                currentDestination = TopLevelDestination.entries[index].route
                scope.launch {
                    pagerState.animateScrollToPage(index)
                }
            }
        )
    }
    if (isNeedUpd) {
        UpdateDialog(
            onConfirm = {
                openUpdatePage(context, updData.downapp)
            },
            onDismiss = { model.hideUpdateDialog() },
            updData = updData
        )
    }
}

/**
 * When updData.force is true, the cancel button is omitted and back or outside taps are ignored,
 * so the only action left is the update button.
 */
@Composable
fun UpdateDialog(onConfirm: () -> Unit = {}, onDismiss: () -> Unit = {}, updData: UpdateInfo) {
    AlertDialog(
        onDismissRequest = {
            if (!updData.force) onDismiss()
        },
        confirmButton = {
            Button(
                onClick = onConfirm, colors = ButtonDefaults.buttonColors(
                    containerColor = du_dao,
                    contentColor = Color.White
                )
            ) {
                Text("更新")
            }
        },
        dismissButton = {
            if (!updData.force) {
                Button(
                    onClick = onDismiss, colors = ButtonDefaults.buttonColors(
                        containerColor = huiSe,
                        contentColor = Color.White
                    )
                ) {
                    Text("取消")
                }
            }
        },

        title = { Text(updData.title) },
        text = {
            Column(modifier = Modifier) {
                // Each entry of the update text is rendered as its own line, stacked in order.
                updData.text.forEach { text ->
                    Text(text)
                }
            }
        }

    )
}

/**
 * Builds an ACTION_VIEW intent for the URL so whichever app handles that URI, usually a browser,
 * performs the download.
 */
fun openUpdatePage(context: Context, url: String) {
    // 跳转到浏览器的下载页面
    val intent = Intent(
        Intent.ACTION_VIEW,
        Uri.parse(url)
    )
    // FLAG_ACTIVITY_NEW_TASK lets startActivity succeed even when the given context is not an
    // Activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(intent)
}
