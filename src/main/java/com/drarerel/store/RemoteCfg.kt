/*
 * Turns a JSON remote configuration into a validated RC snapshot held in Compose state, plus theme
 * colours written to palette globals, and persists the raw config and a dismissed release code in
 * shared preferences. loadCache restores from preferences without network, while refresh fetches
 * through Api.appConfig, applies, then stores the JSON. apply parses before touching the theme or
 * current, so a parse exception changes nothing. The private extractors return null for wrong JSON
 * types, which lets parse substitute defaults field by field.
 */
package com.drarerel.store

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull

/**
 * Remote Config store. Safe and fail-open: every field is validated here
 * before it is used, and anything missing or invalid falls back to the
 * defaults. Drives Compose state so the UI recomposes live when the config
 * changes.
 */
object RemoteCfg {
    private const val PREFS = "drarerel_rc"
    private const val KEY = "config"

    /**
     * Replaced only as a whole by apply, so composables reading it recompose once per applied
     * config.
     */
    var current by mutableStateOf(RC())
        private set

    /** versionCode the user has already seen/dismissed (persisted). */
    var dismissed by mutableStateOf(-1)
        private set

    fun dismissRelease(ctx: Context, code: Int) {
        // State is set before the write, so a failed write still hides the release for this
        // process only.
        dismissed = code
        runCatching { ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt("dismissed_release", code).apply() }
    }

    private val HEX = Regex("^#[0-9A-Fa-f]{6}$")
    /**
     * Allows an optional leading plus, then 5 to 20 digits, spaces, parentheses or hyphens, so
     * "+1234" fails with only four characters after the plus.
     */
    private val NUM = Regex("^\\+?[0-9 ()-]{5,20}$")

    private fun JsonObject.obj(k: String): JsonObject? = this[k] as? JsonObject
    /**
     * Numbers and booleans are rejected rather than converted, and the value is trimmed before
     * being cut to max characters.
     */
    private fun JsonObject.str(k: String, max: Int = 300): String? =
        (this[k] as? JsonPrimitive)?.takeIf { it.isString }?.content?.trim()?.take(max)
    /**
     * A quoted "true" is rejected, so flags must be real JSON booleans.
     */
    private fun JsonObject.bool(k: String): Boolean? =
        (this[k] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull

    /** Only absolute https URLs survive (no data:/http:/relative). */
    private fun httpsUrl(s: String?): String? =
        if (s != null && s.startsWith("https://", true) && s.length < 1000 && s.none { it.isWhitespace() }) s else null

    /**
     * The 8-digit alpha form and named colours fail HEX, so parseColor only sees #RRGGBB.
     */
    private fun color(s: String?): Color? =
        if (s != null && HEX.matches(s)) Color(android.graphics.Color.parseColor(s)) else null

    fun parse(root: JsonObject): RC {
        val d = RC()
        val s = root.obj("splash")
        val splash = RcSplash(
            logoUrl = httpsUrl(s?.str("logo_url")),
            bg = color(s?.str("background_color")) ?: d.splash.bg,
            tagline = s?.str("tagline", 120).orEmpty(),
            durationMs = ((s?.get("duration_ms") as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull?.toInt()
                ?: d.splash.durationMs).coerceIn(0, 4000),
        )
        val w = root.obj("welcome")
        val ho = root["home_sections"] as? JsonArray
        // Unknown ids are dropped, the first duplicate id wins, visible defaults to true, and an
        // empty result falls back to the default sections.
        val sections = ho?.mapNotNull { (it as? JsonObject)?.let { o ->
            val id = o.str("id")
            if (id != null && id in RC.SECTION_IDS) RcSection(id, o.bool("visible") ?: true) else null
        } }?.distinctBy { it.id }?.takeIf { it.isNotEmpty() } ?: d.sections
        val ba = root["banners"] as? JsonArray
        val banners = ba?.mapNotNull { (it as? JsonObject)?.let { o ->
            val img = if (o.bool("visible") == false) null else httpsUrl(o.str("image_url"))
            if (img == null) null else RcBanner(o.str("id", 80) ?: img, img, o.str("title", 120).orEmpty(), httpsUrl(o.str("link_url")))
        } }?.takeIf { it.isNotEmpty() }
        val ci = root.obj("contact")
        val contact = RcContact(
            whatsapp = ci?.str("whatsapp", 24)?.takeIf { NUM.matches(it) },
            phone = ci?.str("phone", 24)?.takeIf { NUM.matches(it) },
            facebook = httpsUrl(ci?.str("facebook")),
            showWhatsapp = ci?.bool("show_whatsapp") ?: true,
            showPhone = ci?.bool("show_phone") ?: true,
            showFacebook = ci?.bool("show_facebook") ?: true,
        )
        val fe = root.obj("features")
        val features = RcFeatures(
            fe?.bool("search") ?: true, fe?.bool("cart") ?: true, fe?.bool("order_tracking") ?: true,
            fe?.bool("referral") ?: true, fe?.bool("videos") ?: true,
        )
        val an = root.obj("announcement")?.let { RcAnnouncement(it.str("text", 200).orEmpty(), it.bool("visible") ?: true) }
        val rl = root.obj("release")
        // Requires an integer literal: 12.0 gives null from toIntOrNull, which drops the release.
        val code = (rl?.get("version_code") as? JsonPrimitive)?.takeIf { !it.isString }?.content?.toIntOrNull()
        val apk = httpsUrl(rl?.str("apk_url"))
        // Needs prompt_enabled true, a positive code and an https APK URL; otherwise release is
        // null.
        val release = if (rl != null && rl.bool("prompt_enabled") == true && code != null && code > 0 && apk != null)
            RcRelease(code, rl.str("version_name", 20).orEmpty(), rl.str("changelog", 600).orEmpty(), apk) else null
        return RC(splash, w?.str("title", 80).orEmpty(), w?.str("subtitle", 160).orEmpty(),
            sections, banners, contact, features, an, release)
    }

    /** Apply the `theme` object onto the mutable palette globals; missing or invalid colours fall back to the defaults. */
    private fun applyTheme(root: JsonObject) {
        val t = root.obj("theme")
        violet = color(t?.str("primary")) ?: defViolet
        amber = color(t?.str("accent")) ?: defAmber
        bg = color(t?.str("background")) ?: defBg
        ink = color(t?.str("text")) ?: defInk
    }

    private fun apply(root: JsonObject) {
        val snap = parse(root)
        applyTheme(root)
        current = snap
    }

    /** Load the cached config and the dismissed release code (no network). */
    fun loadCache(ctx: Context) {
        // Kept in its own runCatching so a failure here does not skip loading the config.
        runCatching { dismissed = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("dismissed_release", -1) }
        runCatching {
            // runCatching is inline, so this return leaves loadCache and keeps the current
            // defaults when nothing is cached.
            val raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null) ?: return
            (Api.json.parseToJsonElement(raw) as? JsonObject)?.let { apply(it) }
        }
    }

    /** Fetch the config, apply it and cache it. Silent on failure (cache stays). */
    suspend fun refresh(ctx: Context) {
        runCatching {
            // A null fetch returns without applying or overwriting the cache.
            val cfg = Api.appConfig() ?: return
            apply(cfg)
            // Written only after apply succeeds, so the cache never holds a config that threw
            // while applying.
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, cfg.toString()).apply()
        }
    }
}
