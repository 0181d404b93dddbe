/*
 * A no-argument callback object that navigates the given controller to the checkout route.
 */
package com.drarerel.store

import androidx.navigation.NavHostController

private class VideosNavigateToCheckout(private val nav: NavHostController) : () -> Unit {
    override fun invoke() {
        nav.navigate("checkout")
    }
}
