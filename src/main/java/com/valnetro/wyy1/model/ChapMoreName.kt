/*
 * Serializable wrapper for a chaplist of ChapMoreData; an absent list decodes as empty.
 */
package com.valnetro.wyy1.model

import kotlinx.serialization.Serializable

@Serializable
data class ChapMoreName(
    val chaplist : List<ChapMoreData> = emptyList()
)
