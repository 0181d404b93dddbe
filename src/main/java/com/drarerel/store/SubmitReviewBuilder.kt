/*
 * Builds the JSON body of a review submission as a function on JsonObjectBuilder. It writes action
 * "submit", the item's short_id and product_id, and the rating.
 */
package com.drarerel.store

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put

internal class SubmitReviewBuilder(
    private val item: RvItem,
    private val rating: Int,
    private val comment: String,
) : (JsonObjectBuilder) -> Unit {
    override fun invoke(builder: JsonObjectBuilder) {
        builder.put("action", "submit")
        builder.put("short_id", item.shortId)
        builder.put("product_id", item.productId)
        builder.put("rating", rating)
        // A blank comment leaves the key out entirely. Any other comment is trimmed, so "  ok " is
        // sent as "ok".
        if (comment.isNotBlank()) builder.put("comment", comment.trim())
    }
}
