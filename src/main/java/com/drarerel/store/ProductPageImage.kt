/*
 * Draws one pager page as the product's image at that index, fitted inside the full page and
 * described by the product name.
 */
package com.drarerel.store

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage

internal class ProductPageImage(private val product: Product) {
    @Composable
    operator fun PagerScope.invoke(page: Int) {
        // page must lie in 0 until images.size, or the list lookup throws.
        AsyncImage(
            model = product.images[page],
            contentDescription = product.name,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit
        )
    }
}
