/*
 * Bundles the content of one home view into a single immutable value, with a default for every
 * field.
 */
package com.drarerel.store

/**
 * HomeData() alone gives empty lists, a null announcement, both show flags true and the fixed
 * default featuredTitle.
 */
data class HomeData(
    val announcement: String? = null,
    val banners: List<Offer> = emptyList(),
    val sections: List<Offer> = emptyList(),
    val categories: List<Category> = emptyList(),
    val featured: List<Product> = emptyList(),
    val newest: List<Product> = emptyList(),
    val showCategories: Boolean = true,
    val showOffers: Boolean = true,
    val featuredTitle: String = "عروض مميزة",
    val showcase: List<ShowcaseOffer> = emptyList()
)
