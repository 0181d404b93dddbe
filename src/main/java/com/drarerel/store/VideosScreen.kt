/*
 * Shows a full-screen vertical feed of product videos, one per page, with price, deal and order
 * actions over each. VideosScreen collects the video and deal state from the view model and starts
 * one load. It keeps only videos that have a product and an http URL, then shows a spinner, an
 * error with retry, an empty message or the pager. Each page is a VideoPage whose player state is
 * keyed by the video id. Only the current page hosts a VideoView, which hands its MediaPlayer back
 * through the prepared listener so the feed-wide mute flag can set the volume.
 */
package com.drarerel.store

import android.media.MediaPlayer
import android.net.Uri
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import coil.compose.AsyncImage

/** TikTok-style vertical feed: one autoplaying, muted-by-default, looping video per
 *  page, with product details, deal + countdown, details and order actions. */
@Composable
fun VideosScreen(vm: AppViewModel, onDetails: (String) -> Unit, onOrder: () -> Unit) {
    val vstate by vm.videos.collectAsState()
    val dstate by vm.deals.collectAsState()
    // Keyed on Unit, so the load starts once when the screen enters composition. Later reloads
    // come only from the retry button.
    LaunchedEffect(Unit) { vm.loadVideos() }

    // Only playable, product-backed videos.
    val items = vstate.data.orEmpty().filter { it.products != null && it.videoUrl.startsWith("http") }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        when {
            // The spinner replaces content only while nothing is shown. If videos are already
            // filtered in, a reload keeps the pager on screen.
            vstate.loading && items.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Color.White)
            }
            vstate.error != null && items.isEmpty() -> Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The branch condition has just checked that error is non-null, so the assertion
                // holds here.
                Text(vstate.error!!, Modifier.padding(24.dp), color = Color.White, textAlign = TextAlign.Center)
                Button(
                    onClick = { vm.loadVideos() }
                ) { Text("إعادة المحاولة") }
            }
            // Reached when the load is done with no error but the filter left nothing. That
            // includes null data, and every video lacking a product or an http URL.
            items.isEmpty() -> Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("🎬", fontSize = 52.sp)
                Text(
                    "مفيش فيديوهات لسه.\nارجع تاني قريب!",
                    Modifier.padding(16.dp),
                    color = Color.White,
                    textAlign = TextAlign.Center
                )
            }
            else -> {
                // Remembered above the pager, so one mute choice carries across all pages. It
                // starts muted.
                var muted by remember { mutableStateOf(true) }
                // The page count lambda reads items.size, so the pager follows the filtered list
                // when it changes.
                val pagerState = rememberPagerState { items.size }
                VerticalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
                    val item = items[page]
                    // The filter above kept only items with a non-null products, so this assertion
                    // holds for every page.
                    val product = item.products!!
                    // A deal that is present but not active is treated as no deal, so the page
                    // falls back to normal pricing.
                    val deal = dstate[product.id]?.takeIf { it.active }
                    VideoPage(
                        item = item,
                        product = product,
                        deal = deal,
                        isCurrent = pagerState.currentPage == page,
                        muted = muted,
                        onMute = { muted = !muted },
                        onDetails = { onDetails(product.id) },
                        onOrder = { vm.addToCart(product, 1); onOrder() },
                        onDealEnd = { vm.refreshDeals() }
                    )
                }
            }
        }
    }
}

@Composable
private fun VideoPage(
    item: VideoItem,
    product: Product,
    deal: Deal?,
    isCurrent: Boolean,
    muted: Boolean,
    onMute: () -> Unit,
    onDetails: () -> Unit,
    onOrder: () -> Unit,
    onDealEnd: () -> Unit
) {
    // Keep the MediaPlayer so we can mute & loop; AndroidView's onRelease stops playback
    // when the page goes away.
    var mp by remember(item.id) { mutableStateOf<MediaPlayer?>(null) }
    // Every flag here is keyed on item.id, so a page slot that is reused for a different video
    // starts fresh.
    var vv by remember(item.id) { mutableStateOf<VideoView?>(null) }
    var ready by remember(item.id) { mutableStateOf(false) }
    var failed by remember(item.id) { mutableStateOf(false) }
    var userPaused by remember(item.id) { mutableStateOf(false) }

    // Mute toggle without re-creating the player.
    LaunchedEffect(muted, mp) {
        // Runs again when mp changes, not only when muted does. The prepared listener first forces
        // volume 0, then sets mp, and this effect applies the real choice. For example, if the
        // user unmuted earlier, the new player ends up at 1f.
        val v = if (muted) 0f else 1f
        // runCatching absorbs the exception a MediaPlayer can throw when called in the wrong
        // state, such as after release.
        runCatching { mp?.setVolume(v, v) }
    }

    Box(
        Modifier
            .fillMaxSize()
            .clickable {
                // Tap = pause/resume (does not unmute).
                val v = vv
                // Taps are ignored until the video is prepared, so an unprepared VideoView is
                // never started or paused by hand.
                if (v != null && ready) {
                    if (v.isPlaying) { v.pause(); userPaused = true }
                    else { v.start(); userPaused = false }
                }
            }
    ) {
        // Poster image: always the bottom layer, visible until the video is ready.
        AsyncImage(
            product.images.firstOrNull(),
            contentDescription = product.name,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit
        )

        // VideoView is shrunk to 1dp (the poster shows) until it's ready, then fills the frame.
        if (isCurrent && !failed) {
            // Only the current page creates a VideoView; scrolling away removes it, and onRelease
            // stops playback, clears the references and resets the ready and paused flags.
            AndroidView(
                factory = { ctx ->
                    VideoView(ctx).apply {
                        // Fires once the URI is prepared. Looping and muting are set first, then
                        // ready swaps the 1dp view to full size before playback starts.
                        setOnPreparedListener { p ->
                            runCatching { p.isLooping = true; p.setVolume(0f, 0f) }
                            mp = p
                            ready = true
                            start()
                        }
                        // Setting failed removes the VideoView on the next composition and shows
                        // the error text. Returning true reports the error as handled to
                        // VideoView.
                        setOnErrorListener { _, _, _ -> failed = true; true }
                        // A failure thrown here is swallowed without setting failed, so the page
                        // keeps its spinner.
                        runCatching { setVideoURI(Uri.parse(item.videoUrl)) }
                        // Stored so the tap handler outside the factory can pause and resume this
                        // view.
                        vv = this
                    }
                },
                modifier = if (!ready) Modifier.size(1.dp) else Modifier.fillMaxSize(),
                onRelease = {
                    runCatching { it.stopPlayback() }
                    mp = null; vv = null; ready = false; userPaused = false
                }
            )
        }

        // The spinner shows only on the current page while the video prepares. Off-screen pages
        // show just the poster.
        if (isCurrent && !ready && !failed) {
            CircularProgressIndicator(Modifier.align(Alignment.Center), color = Color.White)
        }
        if (failed) {
            Text(
                "تعذر تشغيل الفيديو",
                Modifier.align(Alignment.Center).background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(8.dp)).padding(10.dp),
                color = Color.White
            )
        }
        // Only a tap sets this, so automatic start and looping never show the pause glyph.
        if (userPaused) {
            Text("\u23F8", Modifier.align(Alignment.Center), color = Color.White, fontSize = 56.sp)
        }

        // Mute toggle (top).
        Text(
            if (muted) "\uD83D\uDD07" else "\uD83D\uDD0A",
            Modifier
                .align(Alignment.TopStart)
                .padding(16.dp)
                .clip(RoundedCornerShape(50))
                .background(Color.Black.copy(alpha = 0.6f))
                .clickable(onClick = onMute)
                .padding(10.dp),
            fontSize = 22.sp
        )

        // Bottom overlay: title, price + deal, countdown, actions.
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xDD000000))))
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // A blank or missing video title falls back to the product name.
            Text(item.title?.takeIf { it.isNotBlank() } ?: product.name, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold, maxLines = 2)
            Spacer(Modifier.height(4.dp))
            // The deal price, when there is an active deal, replaces the selling price as the
            // price shown.
            val unit = deal?.dealPrice ?: product.sellingPrice
            // With a deal, the old price is the deal's original or else the selling price, kept
            // only if above the unit price. Deal 80, original null, selling 100 gives 80 with 100
            // struck through. With no deal, selling 100 and suggested 120 gives 120 struck
            // through. A suggested price of 90 shows no old price.
            val old = if (deal != null) (deal.originalPrice ?: product.sellingPrice).takeIf { it > unit } else product.suggestedPrice?.takeIf { it > product.sellingPrice }
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Text(money(unit), color = amber, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                if (old != null) {
                    Spacer(Modifier.width(8.dp))
                    Text(money(old), color = Color.LightGray, fontSize = 14.sp, textDecoration = TextDecoration.LineThrough)
                }
            }
            // The countdown appears only when the active deal has an end time.
            deal?.endMs?.let { Countdown(endMs = it, onEnd = onDealEnd) }
            // An unavailable product shows this notice, and the order button below is disabled to
            // match.
            if (!product.available) Text("غير متاح حالياً", color = Color(0xFFFF8A80), fontWeight = FontWeight.SemiBold)

            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                OutlinedButton(
                    onClick = onDetails,
                    modifier = Modifier.weight(1f).height(48.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White)
                ) { Text("تفاصيل المنتج", fontWeight = FontWeight.Bold) }
                // Disabled when the product is unavailable, so onOrder and its cart addition
                // cannot run for it.
                Button(
                    onClick = onOrder,
                    enabled = product.available,
                    modifier = Modifier.weight(1f).height(48.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = violet)
                ) { Text("اطلب الآن", fontWeight = FontWeight.Bold) }
            }
        }
    }
}
