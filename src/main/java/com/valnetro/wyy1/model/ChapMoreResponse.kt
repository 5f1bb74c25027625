/*
 * Serializable response envelope in which code, msg and a ChapMoreName payload are all required
 * during decoding.
 */
package com.valnetro.wyy1.model

import kotlinx.serialization.Serializable

@Serializable
data class ChapMoreResponse(
    val code: String,
    val msg: String,
    val data: ChapMoreName
)
