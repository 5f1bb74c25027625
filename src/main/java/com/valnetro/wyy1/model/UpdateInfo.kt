/*
 * Serializable record whose fields fall back to their defaults when absent from decoded input.
 */
package com.valnetro.wyy1.model

import kotlinx.serialization.Serializable

@Serializable
data class UpdateInfo(
    val title: String = "发现新版",
    val text: List<String> = emptyList(),
    val downapp: String = "",
    val force: Boolean = false
)
