package com.drarerel.store

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** فيديو منتج للعرض. */
@Serializable
data class VideoItem(
    val id: String,
    @SerialName("product_id") val productId: String,
    @SerialName("video_url") val videoUrl: String,
    val title: String? = null,
    @SerialName("sort_order") val sortOrder: Int = 0,
    val products: Product? = null
)
