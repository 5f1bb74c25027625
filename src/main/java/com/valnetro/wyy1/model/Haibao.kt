/*
 * Serializable record pairing an id with a book name and picture.
 */
package com.valnetro.wyy1.model

import kotlinx.serialization.Serializable

/**
 * No defaults, so decoding requires all three keys.
 */
@Serializable
data class Haibao(
    val id: String,
    val bookname: String,
    val pic: String
)
