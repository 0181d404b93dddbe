/*
 * Holds one order's total, shipping, discount and line items; timeline defaults to empty and
 * deliveredAt to null.
 */
package com.drarerel.store

data class AcctOrder(
    val shortId: String,
    val createdAt: String,
    val statusAr: String,
    val total: Double,
    val shipping: Double,
    val discount: Double,
    val items: List<AcctItem>,
    val timeline: List<TlStep> = emptyList(),
    val deliveredAt: String? = null
)
