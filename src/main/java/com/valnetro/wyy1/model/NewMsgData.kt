package com.valnetro.wyy1.model

import kotlinx.serialization.Serializable

/**
 * 新消息数据
 */
@Serializable
data class NewMsgData(
    val title: String = "",
    val lasttime: Long = 0L,
    val notify: String = ""
)
