/*
 * Carries an order response decoded from JSON: success flag, short id, total, shipping fee,
 * discount and its source, review token and error text.
 */
package com.drarerel.store

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys take the defaults below, so an empty object decodes with ok false but forwarded
 * true.
 */
@Serializable
data class OrderResult(
    val ok: Boolean = false,
    @SerialName("short_id") val shortId: String? = null,
    val total: Double = 0.0,
    @SerialName("shipping_fee") val shippingFee: Double = 0.0,
    val discount: Double = 0.0,
    val forwarded: Boolean = true,
    @SerialName("review_token") val reviewToken: String? = null,
    @SerialName("discount_source") val discountSource: String? = null,
    val error: String? = null,
)
