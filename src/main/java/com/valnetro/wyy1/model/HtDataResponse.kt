package com.valnetro.wyy1.model

import kotlinx.serialization.Serializable

// 最外层
@Serializable
data class HtDataResponse(
    val code: String,
    val msg: String,
    val data: HtData
)
