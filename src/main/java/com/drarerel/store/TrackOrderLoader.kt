/*
 * Fetches tracking for the current id and the fixed phone, writes the result or the failure
 * message into shared state, then clears the loading flag.
 */
package com.drarerel.store

import androidx.compose.runtime.MutableState

internal class TrackOrderLoader(
    private val phone: String,
    private val id: MutableState<String>,
    private val res: MutableState<TrackResult?>,
    private val err: MutableState<String?>,
    private val loading: MutableState<Boolean>,
) {
    suspend fun load() {
        try {
            res.value = Api.trackOrder(id.value, phone)
        } catch (e: Exception) {
            err.value = e.message
        }
        // Reached after both success and a caught failure, so loading always ends.
        loading.value = false
    }
}
