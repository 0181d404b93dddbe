package com.drarerel.store

/**
 * Arabic labels by key; an unknown key comes back as itself.
 */
object L10n {
    private val ar = mapOf(
        "new" to "الأحدث",
        "price_lh" to "السعر: من الأقل",
        "price_hl" to "السعر: من الأعلى",
        "price" to "السعر",
        "from" to "من",
        "to" to "إلى",
        "apply" to "تطبيق",
        "reset" to "مسح",
        "ask_wa" to "اسألنا على واتساب",
    )

    fun tr(key: String): String = ar[key] ?: key
}
