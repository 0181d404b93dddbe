package com.drarerel.store

import android.graphics.Typeface
import android.text.Html
import android.text.style.StyleSpan
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight

/**
 * يحوّل نص HTML إلى نص نظيف + نقاط للقوائم + عريض. الكيانات والوسوم يفكّها
 * Html.fromHtml، ثم ننظف الرموز غير المرئية والأسطر الفارغة، ونحفظ مواقع العريض
 * (StyleSpan) قبل التنظيف ثم نحوّلها إلى تنسيق Compose عبر خريطة المواقع.
 */
fun String.htmlToAnnotated(): AnnotatedString {
    val raw = this
    // إن كان النص مهروباً مرة ثانية ("&lt;strong&gt;") فكّ هذا المستوى
    // ليرى fromHtml الوسوم وينشئ StyleSpan.
    val unescaped = if (raw.contains("&lt;")) raw
        .replace("&lt;", "<")
        .replace("&gt;", ">")
        .replace("&quot;", "\"")
        .replace("&amp;", "&")
    else raw
    // قبل التحويل: نحافظ على نقاط القوائم ونكسر العناصر/القوائم بسطر جديد.
    val prepared = unescaped
        .replace(Regex("(?i)<li[^>]*>"), "<br>\u2022 ")
        .replace(Regex("(?i)</li>"), "")
        .replace(Regex("(?i)</?(ul|ol)[^>]*>"), "<br>")
    val spanned = Html.fromHtml(prepared, Html.FROM_HTML_MODE_LEGACY)

    // النص + مواقع العريض قبل أي تنظيف (تبقى الأطوال متطابقة لأن الاستبدالات لا تغيّر الطول).
    val plain = spanned.toString()
        .replace('\uFFFC', ' ')   // object replacement character
        .replace('\u00A0', ' ')   // nbsp -> space
        .replace("\u200B", " ")   // zero-width space
        .replace("\u200E", " ")   // LTR mark
        .replace("\u200F", " ")   // RTL mark
        .replace('\r', '\n')
    // Span offsets index spanned and are reused on plain, which holds only because every
    // replacement above swaps one char for one.
    val bold = spanned.getSpans(0, spanned.length, StyleSpan::class.java)
        .filter { it.style == Typeface.BOLD || it.style == Typeface.BOLD_ITALIC }
        .map { spanned.getSpanStart(it) to spanned.getSpanEnd(it) }

    val out = StringBuilder()
    // The extra slot maps a span ending at plain.length. Example: plain "a  b" gives out "a b" and
    // map [0,1,2,2,3].
    val map = IntArray(plain.length + 1)  // فهرس في plain -> فهرس في out
    var newlines = 0
    for (i in plain.indices) {
        // Dropped characters still get the output position at that point, so spans over them stay
        // anchored.
        map[i] = out.length
        when (val c = plain[i]) {
            '\n' -> {
                // إن انتهى السطر بنقطة قائمة (والمسافات التي كانت بعدها) فالعنصر فارغ
                // — أزلها مع المسافات التي قبلها.
                val trimmed = out.toString().trimEnd(' ')
                if (trimmed.endsWith("\u2022")) {
                    // Drops the bullet, then the loop strips the spaces before it.
                    out.setLength(trimmed.length - 1)
                    while (out.isNotEmpty() && out.last() == ' ') out.setLength(out.length - 1)
                }
                // لا تكرّر أكثر من سطر فارغ
                if (++newlines <= 2 && out.isNotEmpty()) out.append('\n')
            }
            ' ' -> {
                // لا مسافة في بداية سطر
                if (out.isNotEmpty() && out.last() != '\n' && out.last() != ' ') { out.append(' '); newlines = 0 }
            }
            else -> { out.append(c); newlines = 0 }
        }
    }
    map[plain.length] = out.length

    val text = out.toString().trim()
    return buildAnnotatedString {
        append(text)
        for ((s, e) in bold) {
            val start = map[s].coerceIn(0, text.length)
            // e is capped before lookup so it cannot index past map.
            val end = map[e.coerceAtMost(plain.length)].coerceIn(0, text.length)
            // A span that collapses to nothing, such as bold over removed spaces, is skipped.
            if (end > start) addStyle(SpanStyle(fontWeight = FontWeight.Bold), start, end)
        }
    }
}
