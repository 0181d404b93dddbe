/*
 * Fills a lazy row with one fixed-width product card per similar product, and tapping a card
 * passes its id to onProduct.
 */
package com.drarerel.store

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class SimilarProductsRow(
    private val similar: MutableState<List<Product>>,
    private val onProduct: (String) -> Unit
) : (LazyListScope) -> Unit {
    /**
     * The item count is fixed at invoke time, while each card and its click reread the list.
     */
    override fun invoke(lazyRow: LazyListScope) =
        lazyRow.items(similar.value.size) { i: Int ->
            ProductCard(
                similar.value[i],
                { onProduct(similar.value[i].id) },
                Modifier.width(150.dp)
            )
        }
}
