/*
 * A callback that takes a product id and opens product/<id>, so id 9 opens product/9.
 */
package com.drarerel.store

import androidx.navigation.NavHostController

private class VideosNavigateToProduct(private val nav: NavHostController) : (String) -> Unit {
    override fun invoke(pid: String) {
        nav.navigate("product/$pid")
    }
}
