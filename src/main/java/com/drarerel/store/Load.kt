/*
 * Bundles a loading flag with optional data and an optional error message.
 */
package com.drarerel.store

data class Load<T>(
    val loading: Boolean = false,
    val data: T? = null,
    val error: String? = null
)
