package com.drarerel.store

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * عام: أي صف من settings نقرؤه بـ value JSON خام إذا لزم.
 */
@Serializable
data class SettingRow(
    val key: String,
    val value: JsonObject? = null,
)
