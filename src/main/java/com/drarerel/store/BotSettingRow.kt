/*
 * Serializable key/value row; the value is arbitrary JSON or null.
 */
package com.drarerel.store

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class BotSettingRow(
    val key: String = "",
    val value: JsonElement? = null,
)
