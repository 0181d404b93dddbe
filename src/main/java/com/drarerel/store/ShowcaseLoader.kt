package com.drarerel.store

/**
 * يُحمّل عروض الواجهة (Showcase)، ويُرجع قائمة فارغة عند أي فشل.
 */
internal object ShowcaseLoader {
    /**
     * Any thrown error, not only a network failure, yields an empty list.
     */
    suspend fun load(): List<ShowcaseOffer> = try {
        Api.showcaseOffers()
    } catch (e: Throwable) {
        emptyList()
    }
}
