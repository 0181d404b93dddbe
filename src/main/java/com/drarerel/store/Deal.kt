/*
 * Holds one serialized deal and works out from its end time whether the deal is still running.
 */
package com.drarerel.store

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Deal(
    @SerialName("offer_id") val offerId: String? = null,
    @SerialName("product_id") val productId: String,
    @SerialName("deal_price") val dealPrice: Double,
    @SerialName("original_price") val originalPrice: Double? = null,
    @SerialName("ends_at") val endsAt: String? = null,
) {
    val endMs: Long? get() = parseIsoMs(endsAt)
    val active: Boolean get() {
        val end = endMs
        // A deal with no parsed end time counts as active; otherwise it ends once the clock
        // reaches that time.
        return (end == null) || (end > System.currentTimeMillis())
    }
}
