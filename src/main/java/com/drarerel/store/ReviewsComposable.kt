/*
 * Renders ReviewsScreen with the shared view model and gives it one callback, back, which pops the
 * current entry off the controller's back stack.
 */
package com.drarerel.store

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class ReviewsComposable(private val vm: AppViewModel, private val nav: NavHostController) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        ReviewsScreen(vm = vm, onBack = { nav.popBackStack() })
    }
}
