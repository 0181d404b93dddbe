package com.drarerel.store

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

// Content of the "success" route.
internal fun successDestination(
    vm: AppViewModel,
    nav: NavHostController
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { _ ->
    SuccessScreen(vm, { nav.navigate("track") { popUpTo("home") } }, { nav.navigate("home") { popUpTo("home") { inclusive = true } } })
}
