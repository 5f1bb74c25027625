/*
 * Route composable that shows a screen made only of one fixed text.
 */
package com.valnetro.wyy1.feature.me.mhpl

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun MhPlRoute() {
    MhPlScreen()
}




@Composable
fun MhPlScreen() {
    Text("MhPlScreenMhPlScreenMhPlScreenMhPlScreenMhPlScreenMhPlScreen")

}
