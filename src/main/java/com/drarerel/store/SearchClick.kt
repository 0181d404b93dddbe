package com.drarerel.store

/**
 * onClick for the HomeScreen search bar: forwards to [onSearch].
 */
class SearchClick(private val onSearch: () -> Unit) : () -> Unit {
    /**
     * Calls the callback given at construction, passing no arguments.
     */
    override fun invoke() = onSearch()
}
