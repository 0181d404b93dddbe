/*
 * Shared Compose pieces for the store screens: the brand logo, placeholders for loading, empty and
 * error states, section titles, badges and a two-column grid of product cards. Prices read active
 * deals from LocalDeals, which holds an empty map unless a caller provides one higher in the tree,
 * so without it every card shows its regular price. Each card reads its rating summary from
 * LocalSummaries and asks LocalQueueSummary to load it. Countdown re-reads the clock every second
 * against a fixed end time.
 */
package com.drarerel.store

import androidx.compose.foundation.Image
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.delay

// Brand logo image on a white rounded plate.
@Composable
fun Wordmark(color: Color = Color.White, size: Int = 22) {
    // The height is twice size, so the default 22 gives a 44dp logo. Clipping before the
    // background keeps the white plate rounded, and the padding after it insets the logo inside
    // the plate.
    Image(
        painter = painterResource(R.drawable.logo),
        contentDescription = "DRAREREL",
        modifier = Modifier
            .height((size * 2).dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Color.White)
            .padding(horizontal = 6.dp, vertical = 2.dp),
        contentScale = ContentScale.Fit
    )
}

/**
 * Clicking the button only calls onRetry, so the caller has to reset its own state and reload.
 */
@Composable fun ErrorRetry(msg: String, onRetry: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("😕", fontSize = 40.sp); Spacer(Modifier.height(8.dp))
        Text(msg, color = muted, textAlign = TextAlign.Center); Spacer(Modifier.height(12.dp))
        Button(onClick = onRetry) { Text("إعادة المحاولة") }
    }
}

/**
 * The caller's modifier comes first, so its settings apply outside the full width and the 40dp
 * padding.
 */
@Composable fun Empty(emoji: String, text: String, modifier: Modifier = Modifier) {
    Column(modifier.fillMaxWidth().padding(40.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(emoji, fontSize = 48.sp); Spacer(Modifier.height(8.dp)); Text(text, color = muted, textAlign = TextAlign.Center)
    }
}

@Composable fun Loading(modifier: Modifier = Modifier) {
    Box(modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = violet)
    }
}

@Composable fun SectionTitle(text: String) {
    Text(text, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp), fontSize = 18.sp, fontWeight = FontWeight.Bold)
}

// ── Prices with deal awareness ──

val LocalDeals: ProvidableCompositionLocal<Map<String, Deal>> = compositionLocalOf { emptyMap() }

@Composable fun PriceRow(p: Product, big: Boolean = false) {
    val deals = LocalDeals.current
    // A deal for this id counts only while active; an inactive deal is treated as no deal.
    val deal = deals[p.id]?.takeIf { it.active }
    val price = deal?.dealPrice ?: p.sellingPrice
    // With a deal, the struck price is originalPrice, or sellingPrice if that is null, shown only
    // if it is above the deal price. Example: sellingPrice 100 with an active dealPrice 80 shows
    // 80 in the danger colour and 100 struck through. Without a deal, suggestedPrice is struck
    // only when it is above sellingPrice, so a suggested 90 against a selling price of 100 shows
    // nothing struck.
    val was = if (deal != null) (deal.originalPrice ?: p.sellingPrice).takeIf { it > price } else p.suggestedPrice?.takeIf { it > p.sellingPrice }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(money(price), color = if (deal != null) danger else violet, fontSize = if (big) 24.sp else 15.sp, fontWeight = FontWeight.ExtraBold)
        if (was != null) {
            Spacer(Modifier.width(6.dp)); Text(money(was), color = muted, fontSize = if (big) 15.sp else 12.sp, textDecoration = TextDecoration.LineThrough)
        }
    }
}

@Composable fun Countdown(endMs: Long, onEnd: () -> Unit = {}, prefix: String = "ينتهي العرض بعد ") {
    // Keying remember and the effect on endMs resets the timer when the end time changes. Each
    // tick computes the time left from the clock rather than subtracting a second, so slow ticks
    // don't add up into drift.
    var left by remember(endMs) { mutableStateOf(endMs - System.currentTimeMillis()) }
    LaunchedEffect(endMs) {
        // onEnd runs once and the loop stops. This also happens on the first pass if endMs is
        // already past. A new onEnd lambda is not picked up until endMs changes.
        while (true) { left = endMs - System.currentTimeMillis(); if (left <= 0) { onEnd(); break }; delay(1000) }
    }
    if (left > 0) Text(prefix + countdownText(left), color = danger, fontSize = 13.sp, fontWeight = FontWeight.Bold)
}

// ── Product card (the grid item) ──

@Composable fun ProductCard(p: Product, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Card(
        modifier = modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
    ) {
        Box(contentAlignment = Alignment.TopStart) {
            AsyncImage(
                model = p.images.firstOrNull(), contentDescription = p.name,
                modifier = Modifier.fillMaxWidth().aspectRatio(1f).background(Color(0xFFE3EEFC)),
                contentScale = ContentScale.Crop
            )
            HeartButton(p.id, Modifier.align(Alignment.BottomEnd).padding(6.dp))  // bottom corner — clears the badges at the top
            // The deal badge sits at the top end, and the stock badges sit at the top start, so
            // both can show at once. Unavailable products never show the deal badge.
            val dealActive = p.available && LocalDeals.current[p.id]?.active == true
            if (dealActive) Badge("عرض ⚡", danger, Modifier.align(Alignment.TopEnd).padding(8.dp))
            // The branches are checked in order, so an unavailable product shows only "غير متاح"
            // even if lowStock is true.
            when {
                !p.available -> Badge("غير متاح", Color(0xFF444444), Modifier.align(Alignment.TopStart).padding(8.dp))
                p.lowStock -> Badge("كمية محدودة", danger, Modifier.align(Alignment.TopStart).padding(8.dp))
            }
        }
        Column(Modifier.padding(10.dp)) {
            // Setting minLines and maxLines both to 2 keeps every title block the same height, so
            // cards in a row line up.
            Text(
                p.name,
                fontSize = 13.sp, maxLines = 2, minLines = 2, overflow = TextOverflow.Ellipsis
            )
            // Rating summary of the product; its loading is queued once per product id.
            val teaser = LocalSummaries.current[p.id]
            val queue = LocalQueueSummary.current
            // The effect is keyed on p.id, so recomposing doesn't queue again, but a card given a
            // different product does.
            LaunchedEffect(p.id) { queue(p.id) }
            StarsSmall(teaser)
            Spacer(Modifier.height(4.dp))
            PriceRow(p)
        }
    }
}

@Composable fun Badge(text: String, color: Color, modifier: Modifier = Modifier) {
    // Clipping comes before the background so the colour follows the rounded corners. The padding
    // after it spaces the text inside the pill.
    Text(text, modifier.clip(RoundedCornerShape(8.dp)).background(color).padding(horizontal = 8.dp, vertical = 3.dp),
        color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
}

@Composable fun ProductGrid(products: List<Product>, onOpen: (Product) -> Unit, modifier: Modifier = Modifier) {
    // This is a plain Column, not a lazy list, so every product in the list is composed at once.
    Column(modifier.padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        products.chunked(2).forEach { pair ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                pair.forEach { p -> ProductCard(p, onClick = { onOpen(p) }, modifier = Modifier.weight(1f)) }
                // With 5 products, chunked(2) gives rows of 2, 2 and 1. The spacer takes the empty
                // half of the last row, so the single card keeps the same width as the others.
                if (pair.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}

/**
 * A violet-outlined button with 12dp rounded corners.
 */
@Composable fun OutlineChipButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    OutlinedButton(onClick = onClick, modifier = modifier, shape = RoundedCornerShape(12.dp),
        border = BorderStroke(1.dp, violet)) { Text(text, color = violet) }
}
