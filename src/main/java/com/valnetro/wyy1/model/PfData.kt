/*
 * Holds a hit count and a score, both zero by default.
 */
package com.valnetro.wyy1.model

import kotlinx.serialization.Serializable

/**
 * Missing fields decode to their zero defaults.
 */
@Serializable
data class PfData(
    val hitCount: Int = 0,
    val score: Int = 0
)
