/*
 * Renders InviteScreen as a navigation destination with the shared view model. Back pops the
 * current entry, and the account callback pushes the account route on top of it.
 */
package com.drarerel.store

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class InviteComposable(private val vm: AppViewModel, private val nav: NavHostController) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        InviteScreen(
            vm        = vm,
            onBack    = { nav.popBackStack() },
            onAccount = { nav.navigate("account") }
        )
    }
}
