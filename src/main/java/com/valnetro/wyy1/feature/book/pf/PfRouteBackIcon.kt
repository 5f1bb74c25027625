/*
 * Draws a fixed 32 dp black left-pointing arrow, which mirrors in right-to-left layouts and has a
 * content description for screen readers; it takes no parameters and handles no clicks, so callers
 * must wrap it to give it an action.
 */
package com.valnetro.wyy1.feature.book.pf

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun PfRouteBackIcon(){
    Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft,
        contentDescription = "返回",
        modifier = Modifier.size(32.dp),
        tint = Color.Black
    )
}
