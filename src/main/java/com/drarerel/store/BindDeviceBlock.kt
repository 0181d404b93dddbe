/*
 * Supplies a JSON body builder that writes the given token under the device_token field.
 */
package com.drarerel.store

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put

private class BindDeviceBlock(
    private val token: String,
) : (JsonObjectBuilder) -> Unit {
    override fun invoke(p1: JsonObjectBuilder) {
        p1.put("device_token", token)
    }
}
