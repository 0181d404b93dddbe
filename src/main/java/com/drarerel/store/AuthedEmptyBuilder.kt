package com.drarerel.store

import kotlinx.serialization.json.JsonObjectBuilder

// Default body for authed requests that add no fields.
private object AuthedEmptyBuilder : (JsonObjectBuilder) -> Unit {
    /**
     * Writes no fields; the builder is left as received.
     */
    override fun invoke(p1: JsonObjectBuilder) {}
}
