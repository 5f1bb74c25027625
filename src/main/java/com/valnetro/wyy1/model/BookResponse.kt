/*
 * Response envelope deserialized by kotlinx.serialization, with code and message strings around a
 * required BookData payload.
 */
package com.valnetro.wyy1.model

import kotlinx.serialization.Serializable

@Serializable
data class BookResponse(
    val code: String,
    val msg: String,
    val data: BookData
)
