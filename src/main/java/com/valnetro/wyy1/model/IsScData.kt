package com.valnetro.wyy1.model

import kotlinx.serialization.Serializable

//是否收藏该漫画
@Serializable
data class IsScData(
    val setTime: Long,
    val t: Int
)
