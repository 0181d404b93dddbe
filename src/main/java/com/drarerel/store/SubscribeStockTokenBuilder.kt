/*
 * Writes only the device token under device_token. Being a (JsonObjectBuilder) -> Unit, it can
 * stand in for a JSON body lambda.
 */
package com.drarerel.store

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put

internal class SubscribeStockTokenBuilder(
    private val token: String,
) : (JsonObjectBuilder) -> Unit {
    override fun invoke(builder: JsonObjectBuilder) { builder.put("device_token", token) }
}
