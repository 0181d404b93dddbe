/*
 * Serializable chat entry flagged by fromUser; products default to empty and waText to null, so
 * both may be omitted.
 */
package com.drarerel.store

import kotlinx.serialization.Serializable

@Serializable
data class ChatMessage(
    val id: Long,
    val fromUser: Boolean,
    val text: String,
    val products: List<ChatProduct> = emptyList(),
    val waText: String? = null
)
