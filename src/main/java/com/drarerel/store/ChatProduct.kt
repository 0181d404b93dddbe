/*
 * Serializable product entry listed inside ChatMessage; image is nullable.
 */
package com.drarerel.store

import kotlinx.serialization.Serializable

@Serializable
data class ChatProduct(val id: String, val name: String, val image: String?, val price: Double)
