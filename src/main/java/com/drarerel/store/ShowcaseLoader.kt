package com.drarerel.store

/**
 * يُحمّل عروض الواجهة (Showcase)، ويُرجع قائمة فارغة عند أي فشل.
 */
internal object ShowcaseLoader {
    /**
     * Any thrown error, not only a network failure, yields an empty list; cancellation is passed on.
     */
    suspend fun load(): List<ShowcaseOffer> = try {
        Api.showcaseOffers()
    } catch (e: kotlinx.coroutines.CancellationException) {
        throw e
    } catch (e: Throwable) {
        emptyList()
    }
}
