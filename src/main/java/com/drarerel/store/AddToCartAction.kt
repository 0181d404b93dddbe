/*
 * Merges a product into the cart held by the view model, either raising an existing line's
 * quantity or appending a new line, then saves the whole list locally.
 */
package com.drarerel.store

internal class AddToCartAction(
    private val viewModel: AppViewModel,
    private val product: Product,
    private val qty: Int,
) {
    suspend fun run() {
        Analytics.track("add_to_cart", product.id)
        val lines = viewModel.cart.value.toMutableList()
        val idx = lines.indexOfFirst { it.productId == product.id }
        // Stock of zero or less counts as 99; a cart line never holds more than 20.
        val stock = if (product.stock > 0) product.stock else 99
        if (idx >= 0) {
            val old = lines[idx]
            // Example: old 15 plus 10 with stock 30 caps at 20, and stock 0 also caps at 20; the
            // line takes the current selling price.
            val nq = (old.qty + qty).coerceAtMost(minOf(stock, 20))
            lines[idx] = old.copy(qty = nq, price = product.sellingPrice)
        } else {
            lines.add(
                CartLine(
                    product.id,
                    product.name,
                    product.images.firstOrNull(),
                    product.sellingPrice,
                    qty.coerceAtMost(minOf(stock, 20)),
                ),
            )
        }
        viewModel.local.saveCart(lines)
    }
}
