/*
 * Renders FavoritesScreen with the shared view model. Back pops the stack. The product callback
 * takes an id and builds its route by string interpolation, so id abc opens product/abc.
 */
package com.drarerel.store

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class FavoritesComposable(private val vm: AppViewModel, private val nav: NavHostController) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        FavoritesScreen(
            vm = vm,
            onBack = { nav.popBackStack() },
            onProduct = { pid ->
                nav.navigate("product/$pid")
            }
        )
    }
}
