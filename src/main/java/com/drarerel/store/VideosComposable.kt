/*
 * Renders VideosScreen with the shared view model. Details takes a product id and opens
 * product/<id>, so id 5 opens product/5. Order opens the checkout route and passes no id.
 */
package com.drarerel.store

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class VideosComposable(private val vm: AppViewModel, private val nav: NavHostController) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        VideosScreen(
            vm                = vm,
            onDetails = { pid -> nav.navigate("product/$pid") },
            onOrder = { nav.navigate("checkout") }
        )
    }
}
