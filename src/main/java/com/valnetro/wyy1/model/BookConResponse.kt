/*
 * Response envelope with code and msg strings and a BookConData payload, all required when
 * decoding.
 */
package com.valnetro.wyy1.model

import kotlinx.serialization.Serializable

@Serializable
data class BookConResponse(
    val code: String,
    val msg: String,
    val data: BookConData
)
