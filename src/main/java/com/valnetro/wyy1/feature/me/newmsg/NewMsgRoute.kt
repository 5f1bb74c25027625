/*
 * Shows the new-message list in Compose, driven by a NewMsgViewModel. NewMsgRoute passes its
 * visibility flag to NewMsgScreen. NewMsgScreen asks the view model to load data the first time it
 * is visible, then observes the view model's messagesFlow and isLoading state flows. NewMsgItem
 * draws each message as a card with its title, formatted time and notify text.
 */
package com.valnetro.wyy1.feature.me.newmsg

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Card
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.valnetro.wyy1.R
import com.valnetro.wyy1.model.NewMsgData
import com.valnetro.wyy1.ui.myapp.formatTimestampToCustomDate

@Composable
fun NewMsgRoute(isVisible: Boolean) {
    // Passes visibility straight through, so the screen uses the default viewModel() instance.
    NewMsgScreen(isVisible = isVisible)
}

@Composable
fun NewMsgScreen(newMsgViewModel: NewMsgViewModel = viewModel(), isVisible: Boolean) {
    // Kept across recompositions, so once it is set, later runs of the effect below skip loading;
    // it resets if the screen leaves composition.
    var isLoaded by remember { mutableStateOf(false) }

    // Load the data only once, the first time the screen becomes visible.
    LaunchedEffect(isVisible) {
        // The effect restarts on each change of isVisible, for example true, then false, then
        // true, but the isLoaded check stops a second firstLoadData call.
        if (isVisible && !isLoaded) {
            newMsgViewModel.firstLoadData()
            isLoaded = true
        }
    }

    val messages by newMsgViewModel.messagesFlow.collectAsState()
    val isLoading by newMsgViewModel.isLoading.collectAsState()
    // While isLoading is true, the spinner replaces the whole list rather than overlaying it.
    if (isLoading) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart
        ) { CircularProgressIndicator(modifier = Modifier.align(Alignment.Center)) }
    } else {
        LazyColumn(
            modifier = Modifier
                .background(color = colorResource(R.color.dan_hui))
                .fillMaxSize()
                .padding(horizontal = 16.dp, vertical = 16.dp),
        ) {
            // The index is unused; an empty message list shows only the padded background.
            itemsIndexed(messages) { _, msg ->
                NewMsgItem(msg = msg)
            }
        }
    }
}

@Composable
fun NewMsgItem(msg: NewMsgData) {
    Card(
        modifier = Modifier
            .fillMaxSize()
            .padding(bottom = 8.dp)
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(text = msg.title, fontSize = 20.sp)
            // Renders lasttime to minute precision, with no seconds shown.
            Text(
                text = formatTimestampToCustomDate(
                    msg.lasttime,
                    "yyyy-MM-dd HH:mm"
                ), color = Color.Gray, fontSize = 14.sp
            )
            Text(text = msg.notify, color = Color.Gray, fontSize = 14.sp)
        }
    }
}
