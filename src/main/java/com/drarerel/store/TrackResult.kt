package com.drarerel.store

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Result of looking up an order by its short id.
 * Only the fields the UI shows are modelled.
 */
@Serializable
data class TrackResult(
    val found: Boolean = false,
    @SerialName("short_id")       val shortId: String? = null,
    /** Raw delivery status. */
    val status: String? = null,
    /** Semantic status of the order. */
    @SerialName("safka_status")   val safkaStatus: String? = null,
    /** Arabic text for `safka_status`. */
    @SerialName("safka_status_ar") val safkaStatusAr: String? = null,
    @SerialName("rejection_label") val rejectionLabel: String? = null,
    val total: Double = 0.0,
    @SerialName("items_count")    val itemsCount: Int = 0,
    @SerialName("created_at")     val createdAt: String? = null,
) {
    /** Customer-facing status label built from `safkaStatus` and `status`. */
    val statusLabel: String?
        get() = neutralStatus(safkaStatus, status)

    /** Help line shown under the status, built from `safkaStatus` and `status`. */
    val helpText: String?
        get() = neutralHelp(safkaStatus, status)
}
