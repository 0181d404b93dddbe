/*
 * Renders TrackScreen with only the shared view model. It takes no navigation controller, so this
 * screen gets no navigation callbacks.
 */
package com.drarerel.store

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

internal class TrackScreenComposable(private val vm: AppViewModel) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        TrackScreen(vm)
    }
}
