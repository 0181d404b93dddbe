/*
 * Holds the data for one store order as a kotlinx.serialization data class, with its snake_case
 * JSON keys set by the SerialName annotations.
 */
package com.drarerel.store

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only clientName, phone1, governorateId, cityId, address and items have no default, so they must
 * be given. The other text fields default to empty strings, and the device, token and analytics
 * fields default to null.
 */
@Serializable
data class OrderRequest(
    @SerialName("client_name") val clientName: String,
    val phone1: String,
    val phone2: String = "",
    @SerialName("governorate_id") val governorateId: String,
    @SerialName("city_id") val cityId: String,
    val address: String,
    val note: String = "",
    @SerialName("coupon_code") val couponCode: String = "",
    val items: List<OrderItem>,
    @SerialName("device_id") val deviceId: String? = null,
    @SerialName("customer_token") val customerToken: String? = null,
    @SerialName("analytics_visitor_id") val analyticsVisitorId: String? = null,
    @SerialName("analytics_platform") val analyticsPlatform: String? = null,
)
