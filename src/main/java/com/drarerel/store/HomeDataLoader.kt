package com.drarerel.store

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * يُحمّل جميع بيانات الشاشة الرئيسية متوازيًا.
 * كل استدعاء ينجح صمتًا عند تعذّر الشبكة فتُعرض الشاشة بما تيسّر.
 */
internal object HomeDataLoader {
    suspend fun load(scope: CoroutineScope): HomeData = with(scope) {
        // All six requests start before any await, so they run concurrently; a failed request
        // yields an empty list, or null for home.
        val offersD = scope.async { runCatching { loadOffers() }.getOrDefault(emptyList()) }
        val homeD = scope.async { runCatching { loadHomeSetting() }.getOrNull() }
        val catsD = scope.async { runCatching { loadCategories() }.getOrDefault(emptyList()) }
        val discsD = scope.async {
            runCatching { loadDiscountedProducts() }.getOrDefault(emptyList())
        }
        val newD = scope.async {
            runCatching { loadNewestProducts() }.getOrDefault(emptyList())
        }
        val showcaseD = scope.async { ShowcaseLoader.load() }

        // عروض الإعلان والبنرات والأقسام من مصدر واحد، مقصورة على ما هو ضمن نافذة الجدولة.
        val offers = offersD.await().filter { it.inWindow }
        // A null home leaves every server-driven setting below at its default.
        val home = homeD.await()
        // An announcement offer's label wins; a blank label falls back to the home field, and a
        // blank result becomes null.
        val announcement = offers.firstOrNull { it.kind == "announcement" }?.label?.takeIf { it.isNotBlank() }
            ?: home?.get("announcement")?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
        // عرض البطل (hero_offer_id) يُقدَّم أولًا بين البنرات.
        val heroOfferId = home?.get("hero_offer_id")?.jsonPrimitive?.contentOrNull
        val banners = offers
            .filter { it.kind == "banner" && !it.img.isNullOrBlank() }
            .sortedBy { it.id.toString() != heroOfferId }
        // إظهار/إخفاء كتلتي الأقسام والعروض — يُقرأ من السيرفر (افتراضيًا ظاهرتان).
        val showCategories = home?.get("show_categories")?.jsonPrimitive?.booleanOrNull ?: true
        val showOffers = home?.get("show_offers")?.jsonPrimitive?.booleanOrNull ?: true
        // عنوان قسم العروض المميزة — يُقرأ من السيرفر (افتراضي "عروض مميزة").
        val featuredTitle = home?.get("featured_section_title")?.jsonPrimitive?.contentOrNull
            ?.takeIf { it.isNotBlank() } ?: "عروض مميزة"
        // عروض الأقسام.
        val sectionOffers = offers.filter { it.kind == "section" }
        val categories = catsD.await()
        // Discount and availability are rechecked locally, and at most 12 items are kept.
        val discounts = discsD.await().filter { it.hasDiscount && it.available }.take(12)
        val newest = newD.await()
        val showcaseOffers = showcaseD.await()
        HomeData(
            announcement,
            banners,
            sectionOffers,
            categories,
            discounts,
            newest,
            showCategories,
            showOffers,
            featuredTitle,
            showcaseOffers,
        )
    }
}
