package com.drarerel.store

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

@Serializable
data class ShippingRate(
    @SerialName("safka_id") val safkaId: JsonElement,
    @SerialName("name_ar") val nameAr: String = "",
    val price: Double = 0.0,
    @SerialName("est_min_days") val estMinDays: Int? = null,
    @SerialName("est_max_days") val estMaxDays: Int? = null,
    val cities: List<City> = emptyList(),
) {
    /** يُحوَّل JSON لأي نوع (int/string/number) إلى String موحّد. */
    val idStr: String
        get() {
            // Primitives use their unquoted content, so the string "7" and the number 7 both give
            // "7".
            // Objects and arrays fall back to their JSON text.
            return (safkaId as? JsonPrimitive)?.content ?: safkaId.toString()
        }
}
