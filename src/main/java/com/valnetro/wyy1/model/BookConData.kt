/*
 * Serializable chapter data: missing previous or next ids default to fixed marker strings rather
 * than empty or null.
 */
package com.valnetro.wyy1.model

import kotlinx.serialization.Serializable

@Serializable
data class BookConData(
    val piclist: List<String> = emptyList(),
    val prevchapid: String = "notprevid",
    val nextchapid: String = "notnextid",
    val chapname: String = ""
)
