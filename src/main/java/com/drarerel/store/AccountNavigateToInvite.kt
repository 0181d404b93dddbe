/*
 * A no-argument callback object that sends the controller to the invite route.
 */
package com.drarerel.store

import androidx.navigation.NavHostController

private class AccountNavigateToInvite(private val nav: NavHostController) : () -> Unit {
    override fun invoke() {
        nav.navigate("invite")
    }
}
