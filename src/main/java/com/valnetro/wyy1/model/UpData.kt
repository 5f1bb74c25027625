/*
 * Serializable wrapper for a Book list; a missing "updata" key decodes as an empty list.
 */
package com.valnetro.wyy1.model

@kotlinx.serialization.Serializable
data class UpData(
    val updata: List<Book> = emptyList()
)
