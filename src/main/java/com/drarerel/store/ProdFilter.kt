package com.drarerel.store

/**
 * Sort names map to comma-separated column.direction pairs, with the primary key first.
 */
data class ProdFilter(
    val sort: String = "new",
    val min: Double? = null,
    val max: Double? = null,
) {
    // order key (deterministic: ties broken by id)
    val order: String get() = when (sort) {
        "asc" -> "selling_price.asc,id.asc"
        "desc" -> "selling_price.desc,id.asc"
        else -> "created_at.desc,id.asc" // "new" & unknown
    }
}
