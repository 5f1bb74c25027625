package com.valnetro.wyy1.model

import kotlinx.serialization.Serializable

//首页漫画数据
@Serializable
data class IndexResponse(
    val code: String,
    val msg: String,
    val data: Data
)
