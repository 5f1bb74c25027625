package com.valnetro.wyy1.model

import kotlinx.serialization.Serializable

// 第二层：data
@Serializable
data class HtData(
    val htdata: List<Book> = emptyList()
)
