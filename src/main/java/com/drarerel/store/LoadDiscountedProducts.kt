package com.drarerel.store

/**
 * Requests up to 48 discounted products; errors are not caught here.
 */
private suspend fun loadDiscountedProducts(): List<Product> = Api.products(
    limit = 48,
    discounted = true,
)
