package com.valnetro.wyy1.model

import kotlinx.serialization.Serializable

// Every reply of the API: responseData is the payload, AES-encrypted and Base64
@Serializable
data class ResponseResponse(
    val code: String,
    val msg: String,
    val responseData: String = ""
)
