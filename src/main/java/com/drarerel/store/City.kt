package com.drarerel.store

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/**
 * A city inside a shipping_rates row's cities array.
 */
@Serializable
data class City(
    val id: JsonElement = JsonNull,
    val name: String = "",
) {
    /** Same as ShippingRate.idStr: a primitive's content, else the JSON text. */
    val idStr: String
        get() {
            return (id as? JsonPrimitive)?.content ?: id.toString()
        }
}
