/*
 * One public review of a product, as listed on its details page.
 */
package com.drarerel.store

data class RvReview(
    val id: String, val rating: Int, val comment: String, val author: String,
    val stage: String, val reply: String?, val createdAt: String,
)
