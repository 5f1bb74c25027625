/*
 * Book details, chapter list and guesslike books; each field has a default, so missing keys still
 * decode.
 */
package com.valnetro.wyy1.model

import kotlinx.serialization.Serializable

@Serializable
data class BookData(
    val bookdetailed: BookDetailed = BookDetailed(),
    val chaplist: List<ChapList> = emptyList(),
    val guesslike: List<Book> = emptyList()
)
