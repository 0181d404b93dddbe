/*
 * A no-argument callback object that navigates the given controller to the invite route.
 */
package com.drarerel.store

import androidx.navigation.NavHostController

private class NavigateToInvite(private val nav: NavHostController) : () -> Unit {
    override fun invoke() {
        nav.navigate("invite")
    }
}
