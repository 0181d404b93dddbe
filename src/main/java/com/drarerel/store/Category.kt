/*
 * Serializable category model decoded from snake_case JSON keys, exposing display title and image
 * through fallback chains.
 */
package com.drarerel.store

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ── Data models ────────────────────────────────────────────────────────────────

@Serializable
data class Category(
    val id: String,
    val name: String? = null,
    @SerialName("name_ar") val nameAr: String? = null,
    @SerialName("image_url") val imageUrl: String? = null,
    val image: String? = null
) {
    /**
     * Prefers the Arabic name, then the plain name, else an empty string.
     */
    val title get() = nameAr ?: name ?: ""
    /**
     * Null when both image fields are absent.
     */
    val img get() = imageUrl ?: image
}
