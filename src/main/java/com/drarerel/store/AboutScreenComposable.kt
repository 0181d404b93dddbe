/*
 * Hosts the About screen as a navigation destination: invoking it renders AboutScreen with the
 * shared view model and links its three callbacks to the account, invite and favorites routes.
 */
package com.drarerel.store

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class AboutScreenComposable(private val vm: AppViewModel, private val nav: NavHostController) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        AboutScreen(
            vm          = vm,
            onAccount   = { nav.navigate("account") },
            onInvite    = { nav.navigate("invite") },
            onFavorites = { nav.navigate("favorites") }
        )
    }
}
