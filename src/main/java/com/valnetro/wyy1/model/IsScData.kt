package com.valnetro.wyy1.model

import kotlinx.serialization.Serializable

//是否收藏该歌单
@Serializable
data class IsScData(
    val setTime: Long,
    val t: Int
)
