/*
 * Writes a profile update body into a JsonObjectBuilder. The name and address go in as strings and
 * the marketing flag goes in under marketing_consent.
 */
package com.drarerel.store

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put

internal class UpdateProfileBuilder(
    private val name: String,
    private val address: String,
    private val marketing: Boolean,
) : (JsonObjectBuilder) -> Unit {
    override fun invoke(builder: JsonObjectBuilder) {
        builder.put("name", name)
        builder.put("address", address)
        // The flag is sent as a JSON boolean. name and address are written unchecked, so empty
        // strings are sent as-is.
        builder.put("marketing_consent", marketing)
    }
}
