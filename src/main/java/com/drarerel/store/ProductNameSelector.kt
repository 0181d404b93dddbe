/*
 * Maps a product to its name as a CharSequence.
 */
package com.drarerel.store

internal class ProductNameSelector : (Product) -> CharSequence { override fun invoke(s: Product): CharSequence = s.name }
