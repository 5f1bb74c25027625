package com.valnetro.wyy1.model

import kotlinx.serialization.Serializable

/**
 * All fields have defaults, so a login payload lacking some keys still decodes without a
 * serialization error.
 */
@Serializable
data class UserLoginData(
    val uid: String = "",      // user ID
    val nick: String = "",     // nickname
    val phone: String = "",    // phone number
    val lasttime: Long = 0L,   // last login timestamp
    val pic: String = "",      // avatar URL
    val sex: String = "",      // gender
    val logsign: String = ""   // login signature
)
