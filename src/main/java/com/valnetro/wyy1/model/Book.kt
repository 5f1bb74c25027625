/*
 * Serializable book record: only acId and acPic must be present, and any other missing field takes
 * a fixed default.
 */
package com.valnetro.wyy1.model

import kotlinx.serialization.Serializable

@Serializable
data class Book(
    val acId: String,
    val bookName: String = "",
    val authorName: String = "暂无作者",
    val latestChapterName: String = "暂无章节",
    val acPic: String,
    val intro: String = ""
)
