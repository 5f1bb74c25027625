/*
 * Serializable response holding code and msg strings with an UpData payload; with no defaults,
 * decoding fails if any field is absent.
 */
package com.valnetro.wyy1.model

@kotlinx.serialization.Serializable
data class UpDataResponse(
    val code: String,
    val msg: String,
    val data: UpData
)
