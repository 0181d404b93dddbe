/*
 * Renders AccountScreen as a navigation destination with the shared view model. Back pops the
 * current entry off the controller's stack, and invite opens the invite route.
 */
package com.drarerel.store

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class AccountComposable(private val vm: AppViewModel, private val nav: NavHostController) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        AccountScreen(
            vm       = vm,
            onBack   = { nav.popBackStack() },
            onInvite = { nav.navigate("invite") }
        )
    }
}
