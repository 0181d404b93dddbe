/*
 * Serializable order line: a product id, serialized as product_id, and its quantity.
 */
package com.drarerel.store

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OrderItem(
    @SerialName("product_id") val productId: String,
    val qty: Int,
)
