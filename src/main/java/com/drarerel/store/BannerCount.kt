package com.drarerel.store

// عدد صفحات شريط العروض — invoke() يقرأ banners.size وقت الاستدعاء.
internal class BannerCount(private val banners: List<Offer>) : () -> Int {
    /**
     * An empty list yields 0, and the list reference is fixed at construction.
     */
    override fun invoke(): Int = banners.size
}
