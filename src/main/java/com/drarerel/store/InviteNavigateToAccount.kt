/*
 * A no-argument callback object that sends the controller to the account route.
 */
package com.drarerel.store

import androidx.navigation.NavHostController

private class InviteNavigateToAccount(private val nav: NavHostController) : () -> Unit {
    override fun invoke() {
        nav.navigate("account")
    }
}
