/*
 * Serializable record of one book's summary fields; every property has a default, so keys absent
 * from the input decode to empty strings or zero.
 */
package com.valnetro.wyy1.model

import kotlinx.serialization.Serializable

@Serializable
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
