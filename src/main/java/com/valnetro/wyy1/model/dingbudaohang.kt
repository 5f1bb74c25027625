/*
 * Serializable data holder with two string fields, tyid and tyname, both required when decoding.
 */
package com.valnetro.wyy1.model

import kotlinx.serialization.Serializable

@Serializable
data class dingbudaohang(
    val tyid: String,
    val tyname: String
)
