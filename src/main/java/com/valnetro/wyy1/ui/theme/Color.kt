/*
 * Shared Compose colours, written as ARGB literals with full alpha and referenced by name from the
 * UI.
 */
package com.valnetro.wyy1.ui.theme

import androidx.compose.ui.graphics.Color

val du_dao = Color(0xFFFF6A3D)
val huiSe = Color(0xFF9E9E9E)
val huiSe2 = Color(0xFF757575)
val huiSe3 = Color(0xFFF2F2F2)
val nan = Color(0xFF2196F3)
val nv = Color(0xFFF06292)
val sel_sort = Color(0xFFFF8A65)
val dianPing = Color(0xFFFF7043)
val formchapname = Color(0xFF5C6BC0)
