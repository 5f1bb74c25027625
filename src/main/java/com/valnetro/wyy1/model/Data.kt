/*
 * Serializable holder for five Book lists and one Haibao list, each defaulting to empty when its
 * key is absent.
 */
package com.valnetro.wyy1.model

import kotlinx.serialization.Serializable

@Serializable
data class Data(
    val jcmh: List<Book> = emptyList(),
    val jrtj: List<Book> = emptyList(),
    val rqmh: List<Book> = emptyList(),
    val heima: List<Book> = emptyList(),
    val endmh: List<Book> = emptyList(),
    val haibao: List<Haibao> = emptyList()
)
