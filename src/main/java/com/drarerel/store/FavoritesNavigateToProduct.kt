/*
 * A callback that takes a product id and navigates to product/<id>, so id 42 opens product/42.
 */
package com.drarerel.store

import androidx.navigation.NavHostController

private class FavoritesNavigateToProduct(private val nav: NavHostController) : (String) -> Unit {
    override fun invoke(pid: String) {
        nav.navigate("product/$pid")
    }
}
