/*
 * Serializable request body carrying a map from string keys to ReadHistoryData values; keys must
 * be unique.
 */
package com.valnetro.wyy1.model

import kotlinx.serialization.Serializable

@Serializable
data class UserLoginRequest(
    val loginData: Map<String, ReadHistoryData>
)
