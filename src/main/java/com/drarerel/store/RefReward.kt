/*
 * Describes a serializable reward whose fields all have defaults when absent; the serialized key
 * expires_at maps to expiresAt.
 */
package com.drarerel.store

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RefReward(
    val code: String? = null,
    val value: Double? = null,
    @SerialName("expires_at") val expiresAt: String? = null,
    val used: Boolean = false
)
