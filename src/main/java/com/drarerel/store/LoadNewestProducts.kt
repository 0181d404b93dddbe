/*
 * Asks the API for products with a limit of 24, other parameters defaulted.
 */
package com.drarerel.store

internal suspend fun loadNewestProducts(): List<Product> = Api.products(
    limit = 24,
)
