/*
 * Reports how many images the product holds, read at each call.
 */
package com.drarerel.store

internal class ProductImageCount(private val product: Product) : () -> Int { override fun invoke(): Int = product.images.size }
