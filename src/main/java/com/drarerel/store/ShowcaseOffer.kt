package com.drarerel.store

/** Offer shape for the showcase. */
data class ShowcaseOffer(
    val id: String,
    val name: String,
    val image: String?,
    val price: Double,
)
