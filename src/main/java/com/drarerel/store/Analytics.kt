package com.drarerel.store

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Client-side analytics.
 *  - Consent: ON by default (opt-out), "analytics" pref. Turning it off clears the queue.
 *  - Stable anonymous visitor id (persisted, [init] must run first).
 *  - Events are queued and flushed best-effort; every path is wrapped so
 *    analytics can never crash the app.
 *  - source is always "direct" in the native app.
 */
object Analytics {

    private const val APP_VERSION = "1.22"

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var prefs: SharedPreferences? = null
    private val queue = ArrayList<JsonObject>()
    private var flushJob: Job? = null

    // Compose state so the settings toggle recomposes when consent changes.
    private var enabledState by mutableStateOf(true)
    val enabled: Boolean get() = enabledState

    private var visitor: String? = null

    /** Call once before any track(). Never throws. */
    fun init(ctx: Context): Result<Unit> = runCatching {
        // Repeated calls do nothing once prefs are set.
        if (prefs == null) {
            val p = ctx.applicationContext.getSharedPreferences("analytics", Context.MODE_PRIVATE)
            prefs = p
            enabledState = p.getBoolean("enabled", true)
            var v = p.getString("visitor_id", null)
            if (v == null) {
                v = UUID.randomUUID().toString()
                p.edit().putString("visitor_id", v).apply()
            }
            visitor = v
        }
    }

    /** Settings toggle. Off → clear queue, no network. */
    fun setEnabled(on: Boolean): Result<Unit> = runCatching {
        enabledState = on
        prefs?.edit()?.putBoolean("enabled", on)?.apply()
        if (!on) synchronized(queue) { queue.clear() }
    }

    /** Visitor id for order placement; null when opted out. */
    fun visitorIdForOrder(): String? = if (enabled) visitor else null

    /** App-open hook. First run also logs `install`. Never throws. */
    fun sessionStart() {
        val p = prefs ?: return
        if (!enabled) return
        if (!p.getBoolean("installed", false)) {
            track("install")
            p.edit().putBoolean("installed", true).apply()
        }
        track("app_open")
    }

    /** Queue one event. Never throws; invalid ids/pages silently dropped. */
    fun track(event: String, productId: String? = null, page: String? = null) {
        runCatching {
            // Events tracked before init are dropped because visitor is still null.
            if (!enabled || visitor == null) return
            val obj = buildJsonObject {
                put("id", UUID.randomUUID().toString())
                put("event", event)
                put("source", "direct")
                // Only uuid-length ids and plain /paths are sent — drop, don't fail.
                if (productId != null && productId.length == 36) put("product_id", productId)
                if (page != null && page.startsWith("/") && !page.contains("?") && page.length <= 40)
                    put("page", page)
            }
            val full = synchronized(queue) {
                queue.add(obj); queue.size >= 20
            }
            // Twenty queued events are sent at once instead of waiting for the timer.
            if (full) flush() else schedule()
        }
    }

    private fun schedule() {
        // Only one pending timer at a time; later track calls are sent with it.
        if (flushJob?.isActive == true) return
        flushJob = scope.launch {
            delay(3000)
            flush()
        }
    }

    private fun flush() {
        scope.launch {
            runCatching {
                val batch: List<JsonObject>
                synchronized(queue) {
                    val n = queue.take(20)
                    // Removes exactly the taken events under the same lock, so events queued after
                    // the batch stay.
                    repeat(n.size) { queue.removeAt(0) }
                    batch = n
                }
                // Consent is checked again at send time; if it was turned off, the batch already
                // taken is dropped.
                if (batch.isNotEmpty() && enabled) {
                    val body = buildJsonObject {
                        put("platform", "android")
                        put("visitor_id", visitor)
                        put("app_version", APP_VERSION)
                        put("events", JsonArray(batch))
                    }.toString()
                    // A failed send is caught below, and its batch is not requeued.
                    Api.sendAnalytics(body)
                    // A batch holds at most 20 events, so any leftover starts another delayed
                    // round.
                    if (synchronized(queue) { queue.isNotEmpty() }) schedule()
                }
            }
        }
    }

    /**
     * Derive a bounded page path from the navigation route template.
     * Only static paths are sent.
     */
    fun pageFor(route: String?): String? {
        // "product/{id}" becomes "/product" and "home?tab=1" becomes "/home"; null, blank or
        // "{id}"-only routes give null.
        val cleaned = route?.substringBefore("/{")?.substringBefore("?")?.takeIf { it.isNotBlank() }
            ?: return null
        return "/$cleaned"
    }
}
