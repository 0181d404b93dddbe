/*
 * Filters blocked words through one shared regex list and adds helpers for digits, money
 * formatting and Arabic text normalization.
 */
package com.drarerel.store

import java.util.Locale
import kotlin.math.floor

/**
 * حجب كلمات معيّنة واستبدالها، مع أدوات لتطبيع النص.
 */
object BotText {
    /**
     * Built once; Latin entries ignore case, Arabic ones match exactly as written.
     */
    private val BLOCK: List<Regex> = run {
        // Builds a string from code points, one char each.
        fun t(vararg cps: Int) = String(CharArray(cps.size) { cps[it].toChar() })
        val latin = listOf(intArrayOf(0x73,0x61,0x66,0x71,0x61), intArrayOf(0x73,0x61,0x66,0x6B,0x61))
        val ar = listOf(
            intArrayOf(0x0633,0x0641,0x0643,0x0629),
            intArrayOf(0x0633,0x0641,0x0643,0x0647),
            intArrayOf(0x0635,0x0641,0x0642,0x0629),
            intArrayOf(0x0635,0x0641,0x0642,0x0647),
            intArrayOf(0x0633,0x0641,0x0642,0x0629),
        )
        // Tolerates whitespace inside the word.
        val out = mutableListOf(Regex("saf\\s*qa", RegexOption.IGNORE_CASE))
        for (w in latin) out.add(Regex(t(*w), RegexOption.IGNORE_CASE))
        for (w in ar) out.add(Regex(t(*w)))
        out
    }

    /**
     * Null yields false; a match anywhere in the text counts.
     */
    fun isBlocked(w: String?): Boolean = w != null && BLOCK.any { it.containsMatchIn(w) }

    fun clean(t: String?): String {
        var s = t ?: ""
        val replacement = "فريق المتجر"
        // Patterns apply in list order; null becomes empty.
        for (p in BLOCK) s = p.replace(s, replacement)
        return s
    }

    /** أرقام عربية-هندية -> إنجليزية */
    fun ar2en(t: String?): String {
        val dig = "٠١٢٣٤٥٦٧٨٩"
        // Each Arabic-Indic digit maps by its index, e.g. "٣٤" becomes "34".
        return (t ?: "").map { c -> val i = dig.indexOf(c); if (i >= 0) '0' + i else c }.joinToString("")
    }

    /** رقم بدون كسر عشري زائد */
    fun money(v: Double): String =
        if (v == floor(v)) v.toLong().toString() else "%.2f".format(Locale.US, v)

    /** إزالة التشكيل وتطبيع الألفات والتاء المربوطة */
    fun norm(s: String?): String {
        // Letter folding runs before diacritics removal and trimming; e.g. "أحمدُ " ends as
        // "احمد".
        var x = Regex("[إأآا]").replace(s ?: "", "ا")
        x = x.replace("ى", "ي").replace("ة", "ه")
        x = Regex("[\u064B\u064C\u064D\u064E\u064F\u0650\u0651\u0652\u0640]").replace(x, "")
        x = Regex("\\s+").replace(x, " ").trim()
        return x.lowercase()
    }
}
