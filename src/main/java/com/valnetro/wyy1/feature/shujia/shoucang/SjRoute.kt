/*
 * Shows a list screen backed by SjViewModel. SjRoute only forwards its callbacks and keys to
 * SjScreen, which collects the view model's login, loading, refresh, list, response-code and
 * message flows as Compose state. A fetch starts when both keys are "1", and pull-to-refresh calls
 * refreshLoadData. Once logged in and done loading, the response code picks the content: the item
 * list for "200" or a centred message for "774".
 */
package com.valnetro.wyy1.feature.shujia.shoucang

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.valnetro.wyy1.R
import com.valnetro.wyy1.feature.index.pages.search.nullData
import com.valnetro.wyy1.ui.theme.nan

/**
 * Entry point for navigation that keeps SjScreen's view model and defaults out of the caller's
 * reach.
 */
@Composable
fun SjRoute(
    toBookDetail: (name: String) -> Unit,
    toBookConRead: (name: String, chapter: String) -> Unit,
    key:String,
    key2:String
) {
    SjScreen(toBookDetail= toBookDetail, toBookConRead= toBookConRead, key=key,key2=key2)
}

@Composable
internal fun SjScreen(
    toBookDetail: (name: String) -> Unit={},
    toBookConRead: (name: String, chapter: String) -> Unit,
    model: SjViewModel = viewModel(),
    key:String,
    key2:String
) {
    val isLogin by model.isLogin().collectAsState()
    val isLoading by model.isLoading().collectAsState()
    val scdata by model.scdataFlow.collectAsState()
    val isRefreshing by model.isRefreshing().collectAsState()
    val sjBackCode by model.sjBackCode.collectAsState()
    val sjBackMsg by model.sjBackMsg.collectAsState()

    // Load favourites only when both keys are "1"
    LaunchedEffect(key, key2) {
        // The effect is keyed on both keys, so it runs again only when one of them changes; with
        // any other values no fetch starts here and the flows keep their current values.
        if (key=="1"&&key2=="1"){
            model.get_sc()
        }
    }
    // The indicator spins while the model's isRefreshing flow is true, so refreshLoadData must
    // reset that flag itself.
    val pullRefreshState = rememberPullRefreshState(
        refreshing = isRefreshing,
        onRefresh = {
            model.refreshLoadData();
        }
    )
    // Login is checked first, so a logged-out user sees the placeholder even while loading is set.
    if (isLogin) {
        if (isLoading) {
            Box(
                modifier = Modifier
                    .fillMaxSize(),
                contentAlignment = Alignment.TopStart
            ) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
            }
        } else {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .pullRefresh(state = pullRefreshState),
                contentAlignment = Alignment.TopStart
            ) {
                // Any code other than "200" or "774" renders no content, leaving only the refresh
                // indicator.
                when (sjBackCode) {
                    "200" -> {
                        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
                            // SjRouteItem receives the whole list plus the index rather than the
                            // element itself.
                            itemsIndexed(scdata) { index, _ ->
                                SjRouteItem(scdata, index,toBookDetail,toBookConRead)
                            }
                            // The footer follows the last row and still appears when the list is
                            // empty.
                            item {
                                SjRouteFooter()
                            }
                        }
                    }
                    "774" -> {
                        LazyColumn(
                            Modifier.fillMaxSize().padding(horizontal = 16.dp),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            item {
                                SjRouteMessage(sjBackMsg)
                            }
                        }
                    }
                }
                // Drawn after the content so it sits on top of the list.
                PullRefreshIndicator(
                    refreshing = isRefreshing,
                    modifier = Modifier
                        .align(alignment = Alignment.TopCenter), // 确保指示器位于顶部中心
                    contentColor = nan,
                    state = pullRefreshState
                )
            }
        }
    } else {
        // Placeholder image with a login prompt.
        nullData(R.drawable.nullmore,"大人，请先登录")
    }
}
