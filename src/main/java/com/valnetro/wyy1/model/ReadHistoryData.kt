/*
 * One reading-history record, kept in ReadHistoryManager's map keyed by book id; every field has a
 * default.
 */
package com.valnetro.wyy1.model

import kotlinx.serialization.Serializable

@Serializable
data class ReadHistoryData(
    val acid: String = "",
    val acvid: String = "",
    val name: String = "",
    val images: String = "",
    val time: Long = 0L,
    val lastChapterName: String = "",
    val chapname: String = ""
)
