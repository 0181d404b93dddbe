/*
 * Shares favorites with composables through composition locals and shows them as a screen.
 * HeartButton reads the current ids and a toggle callback from those locals, so any card can flip
 * its state without extra parameters. FavoritesScreen collects ids from the view model, fetches
 * the matching products, and hides un-hearted ones until the next fetch.
 */
package com.drarerel.store

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.Spacer

// ── Favorites ────────────────────────────────────────────────
// The set of favorite ids is provided via LocalFavs, and
// LocalToggleFav toggles a product.
val LocalFavs = compositionLocalOf<List<String>> { emptyList() }
/**
 * The defaults are an empty list and a no-op, so with no provider higher up, hearts show as
 * unliked and clicks do nothing.
 */
val LocalToggleFav = compositionLocalOf<(String) -> Unit> { {} }

/** Small round heart that toggles the product's favorite state. */
@Composable
fun HeartButton(id: String, modifier: Modifier = Modifier) {
    val liked = id in LocalFavs.current
    val toggle = LocalToggleFav.current
    Box(
        modifier
            .size(34.dp)
            .clip(CircleShape)
            .background(Color.White.copy(alpha = 0.92f))
            .clickable { toggle(id) },
        contentAlignment = Alignment.Center
    ) {
        Text(
            if (liked) "♥" else "♡",
            color = if (liked) danger else muted,
            fontSize = 20.sp
        )
    }
}

@Composable
fun FavoritesScreen(vm: AppViewModel, onBack: () -> Unit, onProduct: (String) -> Unit) {
    val favs by vm.favs.collectAsState()
    // Null means the first fetch has not finished, which selects the Loading branch.
    var items by remember { mutableStateOf<List<Product>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // The retry button increments this, and as an effect key each increment restarts the fetch.
    var reload by remember { mutableIntStateOf(0) }
    val favSet = favs.toSet()

    // Refetch only on retry or when the list switches between empty and non-empty.
    LaunchedEffect(reload, favSet.isEmpty()) {
        // No request is made when there are no favorites, and the empty list selects the Empty
        // branch.
        if (favs.isEmpty()) { items = emptyList(); return@LaunchedEffect }
        error = null
        try {
            val fetched = Api.productsByIds(favs).associateBy { it.id }
            // Order follows favs, not the response, and ids missing from the response are dropped:
            // favs [a, b, c] with results for b and a gives [a, b].
            items = favs.mapNotNull { fetched[it] }
        } catch (e: Exception) {
            error = e.message
            // A failed fetch keeps earlier items and sets an empty list only on the first load, so
            // the screen leaves Loading.
            if (items == null) items = emptyList()
        }
    }

    // Optimistic removal: hide an item from the grid the moment it's un-hearted.
    val shown = items?.filter { it.id in favSet }

    Column(Modifier.fillMaxSize()) {
        BackBar("المفضلة", onBack)
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(top = 12.dp)) {
            when {
                shown == null -> Loading()
                // The error shows only when there is nothing to list; earlier items still show as
                // a grid. The !! is needed because a delegated var cannot be smart-cast.
                error != null && shown.isEmpty() -> ErrorRetry(error!!) { reload++ }
                shown.isEmpty() -> Empty(
                    "♡",
                    "مفيش منتجات في المفضلة لسه.\n" +
                        "دوس على القلب في أي منتج عشان تحفظه هنا."
                )
                else -> {
                    ProductGrid(shown, { onProduct(it.id) })
                    Spacer(Modifier.height(24.dp))
                }
            }
        }
    }
}
