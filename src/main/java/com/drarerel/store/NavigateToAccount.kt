/*
 * A no-argument callback object that navigates the given controller to the account route.
 */
package com.drarerel.store

import androidx.navigation.NavHostController

private class NavigateToAccount(private val nav: NavHostController) : () -> Unit {
    override fun invoke() {
        nav.navigate("account")
    }
}
