/*
 * Fills a lazy list scope with one 160dp-wide product card per featured product, passing the
 * tapped product's id to onProduct.
 */
package com.drarerel.store

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// محتوى صف المنتجات المميزة: بطاقة بعرض 160dp لكل منتج، والنقر يمرّر معرّفه.
internal class FeaturedRowItems(
    private val d: HomeData,
    private val onProduct: (String) -> Unit
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        val featured = d.featured
        // Each card is looked up by index in the featured list read at the start of this call, and
        // every item shares the same null content type.
        scope.items(featured.size, contentType = { null }) { i ->
            val p = featured[i]
            ProductCard(p, { onProduct(p.id) }, Modifier.width(160.dp))
        }
    }
}
