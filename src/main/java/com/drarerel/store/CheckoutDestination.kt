package com.drarerel.store

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

// Content of the "checkout" route.
internal fun checkoutDestination(
    vm: AppViewModel,
    nav: NavHostController
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { _ ->
    CheckoutScreen(vm, { nav.popBackStack() }, { nav.navigate("success") { popUpTo("home") } })
}
