/*
 * Holds one serializable cart entry: product, display details, unit price, quantity.
 */
package com.drarerel.store

import kotlinx.serialization.Serializable

/**
 * Only image has a default, so serialized input may omit it.
 */
@Serializable
data class CartLine(val productId: String, val name: String, val image: String? = null, val price: Double, val qty: Int)
