package com.valnetro.wyy1.model

/**
 * Every field has an empty or zero default, allowing blank instances.
 */
data class BookSummary(
    val id: String = "",
    val vid: String = "",
    val nowChapterName: String = "",
    val bookName: String = "",
    val authorName: String = "",
    val categoryName: String = "",
    val latestChapterId: String = "",
    val latestChapterName: String = "",
    val latestChapterTime: Long = 0,
    val coverPic: String = "",
)
