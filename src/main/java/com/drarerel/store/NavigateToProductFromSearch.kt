/*
 * An internal callback that inserts the product id unchanged into the route, so id 7 opens
 * product/7.
 */
package com.drarerel.store

import androidx.navigation.NavHostController

internal class NavigateToProductFromSearch(private val nav: NavHostController) : (String) -> Unit {
    override fun invoke(pid: String) {
        nav.navigate("product/$pid")
    }
}
