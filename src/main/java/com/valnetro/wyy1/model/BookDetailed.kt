package com.valnetro.wyy1.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization accepts input missing any field; absent
 * tags stay null rather than an empty list.
 */
@Serializable
data class BookDetailed(
    val id: String = "",  // 小说ID (String)
    val bookName: String = "",  // 书籍名称 (String)
    val authorName: String = "",  // 作者名称 (String)
    val categoryName: String = "",  // 分类名称 (String)
    val intro: String = "",  // 小说简介 (String)
    val startChapterId: String = "",  // 起始章节ID (String)
    val startChapterName: String = "",  // 起始章节名称 (String)
    val latestChapterId: String = "",  // 最新章节ID (String)
    val latestChapterName: String = "",  // 最新章节名称 (String)
    val latestChapterTime: Long = 0L,  // 最新章节更新时间 (Long)
    val coverPic: String = "",  // 封面图片URL (String)
    val tags: List<String>? = null,  // 标签列表 (List<String>)
)
