package com.drarerel.store

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.pager.PagerScope

/**
 * Click on a banner: opens the linked product if there is one, otherwise opens the
 * banner's link URL in an external app. Failures to start the activity are ignored.
 */
class BannerClick(
        private val offer: Offer,
        private val onProduct: (String) -> Unit,
        private val scope: PagerScope,
        private val ctx: Context
) : () -> Unit {
        override fun invoke() {
                val pid = offer.productId
                // A product id takes precedence; the link URL is used only when productId is null.
                if (pid != null) {
                        onProduct(pid)
                } else {
                        val url = offer.linkUrl
                        if (!url.isNullOrBlank()) {
                                // runCatching swallows failures such as no app to handle the URL.
                                runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                        }
                }
        }
}
