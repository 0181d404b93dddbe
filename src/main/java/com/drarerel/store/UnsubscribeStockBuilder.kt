/*
 * Writes a single product_id key into the given JsonObjectBuilder. It works as a function object
 * wherever a JSON body lambda is accepted.
 */
package com.drarerel.store

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put

internal class UnsubscribeStockBuilder(
    private val productId: String,
) : (JsonObjectBuilder) -> Unit {
    override fun invoke(builder: JsonObjectBuilder) { builder.put("product_id", productId) }
}
