/*
 * Serializable chapter record; absent fields decode to the literal string "null", not Kotlin null.
 */
package com.valnetro.wyy1.model

import kotlinx.serialization.Serializable

@Serializable
data class ChapList(
    val acid: String="null",
    val chapterid: String="null",
    val chaptername: String="暂无章节"
)
