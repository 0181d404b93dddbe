/*
 * A no-argument callback object that navigates the given controller to the favorites route.
 */
package com.drarerel.store

import androidx.navigation.NavHostController

private class NavigateToFavorites(private val nav: NavHostController) : () -> Unit {
    override fun invoke() {
        nav.navigate("favorites")
    }
}
