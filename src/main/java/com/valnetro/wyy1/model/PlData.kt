/*
 * Defines a serializable data record of text fields, one Long and one Int.
 */
package com.valnetro.wyy1.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts absent fields.
 */
@Serializable
data class PlData(
    val chapname: String = "",
    val addtime: Long = 0L,
    val cont: String = "",
    val id: String = "",
    val nick: String = "",
    val pic: String = "",
    val vid: String = "",
    val starRating: Int = 0
)
