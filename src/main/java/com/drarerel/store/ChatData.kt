/*
 * Groups the lists and settings used by the chat code, all optional with empty or null defaults.
 */
package com.drarerel.store

import kotlinx.serialization.json.JsonObject

/**
 * Missing fields default to empty collections, null deliv, or empty wa.
 */
internal data class ChatData(
    val canned: List<CannedAnswer> = emptyList(),
    val cats: List<Category> = emptyList(),
    val rates: List<ShippingRate> = emptyList(),
    val deliv: JsonObject? = null,
    val settings: Map<String, String> = emptyMap(),
    val wa: String = ""
)
