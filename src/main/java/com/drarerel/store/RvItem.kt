/*
 * One purchased product that can be reviewed, with any existing review state.
 */
package com.drarerel.store

data class RvItem(
    val shortId: String, val productId: String, val name: String,
    val stage: String, val rating: Int?, val status: String?, val comment: String?, val proof: String?,
)
