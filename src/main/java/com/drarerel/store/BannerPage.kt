/*
 * Shows one pager page as a cropped banner image. It holds the shared offer list, product callback
 * and context, so each page needs only its index. A click on the image goes to a BannerClick built
 * from that page's offer.
 */
package com.drarerel.store

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/**
 * One page of the home banner pager: shows the banner image and handles clicks on it.
 * Renders nothing when [index] is outside the banner list.
 */
class BannerPage(
    private val offers: List<Offer>,
    private val onProduct: (String) -> Unit,
    private val ctx: Context
) {
    /**
     * As an operator, invoke lets pager content call an instance directly as bannerPage(scope,
     * index); scope is only passed on to BannerClick.
     */
    @Composable
    operator fun invoke(scope: PagerScope, index: Int) {
        // Example: with 2 offers, index 3 gives null, so the function returns before emitting any
        // UI.
        val offer = offers.getOrNull(index) ?: return
        // aspectRatio(2f) makes the height half the width, e.g. 360dp wide gives 180dp tall. Clip
        // comes before background, so the placeholder color also gets the rounded corners.
        AsyncImage(
            model = offer.img,
            contentDescription = offer.label,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(2f)
                .clip(RoundedCornerShape(16.dp))
                .background(Color(0xFFE3EEFC))
                .clickable(onClick = BannerClick(offer, onProduct, scope, ctx)),
            contentScale = ContentScale.Crop
        )
    }
}
