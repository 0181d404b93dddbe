package com.drarerel.store

/**
 * One entry in the banner carousel.
 *
 * @param id        Banner identifier
 * @param imageUrl  Remote image URL to display
 * @param title     Banner title
 * @param linkUrl   Optional link for the banner (may be null)
 */
data class RcBanner(
    val id: String,
    val imageUrl: String,
    val title: String,
    val linkUrl: String?
)
