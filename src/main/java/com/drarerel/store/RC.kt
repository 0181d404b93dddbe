package com.drarerel.store

/**
 * Remote app configuration; every field has a default so a missing value falls back safely.
 */
data class RC(
    val splash: RcSplash = RcSplash(),
    val welcomeTitle: String = "",
    val welcomeSubtitle: String = "",
    val sections: List<RcSection> = DEFAULT_SECTIONS,
    val banners: List<RcBanner>? = null,
    val contact: RcContact = RcContact(),
    val features: RcFeatures = RcFeatures(),
    val announcement: RcAnnouncement? = null,
    val release: RcRelease? = null,
) {
    // Sections not listed are treated as hidden.
    fun visible(id: String): Boolean = sections.firstOrNull { it.id == id }?.visible ?: false

    companion object {
        /**
         * Must stay above DEFAULT_SECTIONS: companion properties initialise in order, so reversing
         * them would map over an uninitialised list. The list order becomes the default section
         * order.
         */
        val SECTION_IDS = listOf("banners", "deals", "categories", "featured", "latest", "videos")
        // All sections visible by default except "videos".
        val DEFAULT_SECTIONS = SECTION_IDS.map { RcSection(it, it != "videos") }
    }
}
