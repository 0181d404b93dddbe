package com.drarerel.store

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

// Content of the "home" route.
internal fun homeDestination(
    vm: AppViewModel,
    nav: NavHostController
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { _ ->
    HomeScreen(vm, { nav.navigate("product/$it") }, { nav.navigate("category/$it") }, { nav.navigate("search") }, { nav.navigate("videos") { popUpTo("home"); launchSingleTop = true } }, { nav.navigate("reviews") }, { nav.navigate("chat") { launchSingleTop = true } })
}
