/*
 * Serializable chapter id-and-name pair; absent fields fall back to placeholder strings.
 */
package com.valnetro.wyy1.model

import kotlinx.serialization.Serializable

@Serializable
data class ChapMoreData(
    val chapterid: String = "null",
    val chaptername: String = "暂无章节"
)
