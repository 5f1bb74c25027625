package com.valnetro.wyy1.ui.myapp

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun formatTimestampToCustomDate(millis: Long, pattern: String): String =
    SimpleDateFormat(pattern, Locale.getDefault()).format(Date(millis))

// Read by the NavHost's transitions: false opens the next reader route without the slide
var potdonghua = true
    private set

fun setPotdonghua(isSlide: Boolean) {
    potdonghua = isSlide
}
