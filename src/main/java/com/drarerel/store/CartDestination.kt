package com.drarerel.store

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

// Content of the cart route.
internal fun cartDestination(
    vm: AppViewModel,
    nav: NavHostController
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { _ ->
    CartScreen(vm, { nav.navigate("checkout") }, { nav.navigate("product/$it") })
}
