/*
 * Fetches the home setting, returning null instead of throwing on any failure.
 */
package com.drarerel.store

import kotlinx.serialization.json.JsonObject

internal suspend fun loadHomeSetting(): JsonObject? = runCatching { Api.setting("home") }.getOrNull()
