package com.drarerel.store

// يحوّل النقر على منتج إلى استدعاء onProduct بمعرّفه.
internal class ProductIdClick(private val onProduct: (String) -> Unit) : (Product) -> Unit {
    /**
     * Only the product's id is passed on, not the Product.
     */
    override fun invoke(p: Product) = onProduct(p.id)
}
