package com.drarerel.store

/**
 * File-private; data-class equality compares both route and label together.
 */
private data class Tab(val route: String, val label: String)
