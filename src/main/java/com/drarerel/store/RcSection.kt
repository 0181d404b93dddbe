package com.drarerel.store

/**
 * A single section entry from the dynamic home-page layout.
 *
 * @param id      Identifies the section.
 * @param visible Whether the section should be rendered.
 */
data class RcSection(
    val id: String,
    val visible: Boolean
)
