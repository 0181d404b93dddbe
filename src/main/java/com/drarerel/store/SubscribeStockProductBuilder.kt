/*
 * Fills a JSON object with product_id and device_token. It can be passed wherever a
 * (JsonObjectBuilder) -> Unit body lambda is expected.
 */
package com.drarerel.store

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put

internal class SubscribeStockProductBuilder(
    private val productId: String,
    private val token: String,
) : (JsonObjectBuilder) -> Unit {
    override fun invoke(builder: JsonObjectBuilder) {
        builder.put("product_id", productId); builder.put("device_token", token)
    }
}
