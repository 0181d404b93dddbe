/*
 * A single shared JSON body builder that sets the action field to eligible.
 */
package com.drarerel.store

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put

private object EligibleActionBlock : (JsonObjectBuilder) -> Unit {
    override fun invoke(p1: JsonObjectBuilder) {
        p1.put("action", "eligible")
    }
}
