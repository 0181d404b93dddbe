/*
 * Asks the API for discounted products only, with a limit of 48.
 */
package com.drarerel.store

internal suspend fun loadDiscountedProducts(): List<Product> = Api.products(
    limit = 48,
    onlyDiscount = true,
)
