/*
 * Route composable hands its book-detail callback to a screen that renders one fixed line of text.
 */
package com.valnetro.wyy1.feature.mx

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * 漫星页面
 */

@Composable
fun MxRoute(toBookDetail: (bookid: String) -> Unit) {
    MxScreen(toBookDetail)
}

@Composable
fun MxScreen(toBookDetail: (bookid: String) -> Unit) {
Text("漫星漫星漫星漫星漫星漫星漫星漫星漫星漫星漫星漫星漫星")
}
