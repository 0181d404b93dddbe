package com.drarerel.store

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A row of the offers table (announcement / banner / section / showcase).
 */
@Serializable
data class Offer(
    val id: String,
    @SerialName("kind") val type: String? = null,
    @SerialName("title_ar") val title: String? = null,
    @SerialName("image_url") val image: String? = null,
    @SerialName("link_url") val link: String? = null,
    @SerialName("product_id") val productId: String? = null,
    @SerialName("starts_at") val startsAt: String? = null,
    @SerialName("ends_at") val endsAt: String? = null,
) {
    val kind: String? get() = type
    val label: String? get() = title
    val img: String? get() = image
    val linkUrl: String? get() = link

    /** True while now is inside [starts_at, ends_at]; a missing bound is open. */
    val inWindow: Boolean
        get() {
            val now = System.currentTimeMillis()
            val start = parseIsoMs(startsAt)
            val end = parseIsoMs(endsAt)
            return (start == null || now >= start) && (end == null || now <= end)
        }
}
