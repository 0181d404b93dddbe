package com.drarerel.store

import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.delay

/**
 * Auto-scrolls the banner pager every 4 seconds, wrapping around to the first page.
 * Does nothing when there is at most one banner.
 */
suspend fun bannerAutoScroll(offers: List<Offer>, pagerState: PagerState) {
        if (offers.size <= 1) return
        while (true) {
                delay(4000)
                // Wraps to page 0 after the last page: with 3 offers, page 2 goes to 0.
                val nextPage = (pagerState.currentPage + 1) % offers.size
                pagerState.animateScrollToPage(nextPage)
                if (offers.size <= 1) break
        }
}
