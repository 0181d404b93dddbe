/*
 * A zero-argument callback that reports the captured product's id to onProduct.
 */
package com.drarerel.store

private class ProductClick(
    private val onProduct: (String) -> Unit,
    private val product: Product,
) : Function0<Unit> {
    override fun invoke() {
        onProduct(product.id)
    }
}
