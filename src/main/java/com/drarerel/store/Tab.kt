package com.drarerel.store

/**
 * Module-internal; data-class equality compares both route and label together.
 */
internal data class Tab(val route: String, val label: String)
