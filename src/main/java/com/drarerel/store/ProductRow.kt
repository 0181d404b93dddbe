/*
 * Emits one ProductCard for each product in dl as lazy row items, each a fixed 160dp wide. Tapping
 * a card reports that product's id to onProduct.
 */
package com.drarerel.store

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class ProductRow(
    private val dl: List<Product>,
    private val onProduct: (String) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyRow: LazyListScope) {
        lazyRow.items(dl) { product ->
            ProductCard(product, { onProduct(product.id) }, Modifier.width(160.dp))
        }
    }
}
