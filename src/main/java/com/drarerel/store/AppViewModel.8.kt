package com.drarerel.store

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class AppViewModel(app: Application) : AndroidViewModel(app) {
    private val tokens = SecureTokens(app)

    private val _summaries = MutableStateFlow<Map<String, RvSummary>>(emptyMap())
    private val askedSum = mutableSetOf<String>()
    private val pendingSum = mutableSetOf<String>()
    private val _eligible = MutableStateFlow<List<RvItem>>(emptyList())
    /** false = نظام المراجعات معطّل. */
    private val _reviewsOn = MutableStateFlow(true)
    private var sumJob: Job? = null

    /** يطلب ملخص تقييم منتج (يُدمج الطلبات 200ms ثم يرسلها دفعات، بحد 100 للدفعة). */
    fun queueSummary(id: String) {
        // A product is requested at most once; a failed batch clears its ids here so a later call
        // can request them again.
        if (!askedSum.add(id)) return
        pendingSum.add(id)
        // Each new id restarts the 200ms wait, so ids queued close together go out in the same
        // batches.
        sumJob?.cancel()
        sumJob = viewModelScope.launch {
            delay(200)
            while (pendingSum.isNotEmpty()) {
                // At most 100 ids per request; 250 pending ids go out as 100, 100 and 50.
                val batch = pendingSum.toList().take(100)
                pendingSum.removeAll(batch.toSet())
                val arr = runCatching { Api.reviewSummaries(batch) }.getOrNull()
                if (arr == null) { askedSum.removeAll(batch.toSet()); continue } // أعد للمحاولة لاحقاً
                val map = mutableMapOf<String, RvSummary>()
                for (e in arr) {
                    val o = e as? JsonObject ?: continue
                    val pid = o.s("product_id") ?: continue
                    map[pid] = RvSummary(o.d("average"), o.d("count").toInt())
                }
                // Merged into the existing map, so a later result replaces an earlier one for the
                // same product id.
                _summaries.value = _summaries.value + map
            }
        }
    }

    /** تقييمات منتج — عامة، بلا تسجيل دخول. */
    suspend fun publicReviews(productId: String): Pair<RvSummary, List<RvReview>>? {
        val o = Api.publicReviews(productId) ?: return null
        val summary = parseSummary(o) ?: return null
        return summary to parseRvReviews(o["reviews"] as? JsonArray)
    }

    /** جلسة المراجعات = حساب العميل. عند انتهاء الرمز: تجديد تلقائي بإعادة الطلب مرة. */
    private suspend fun reviewAuthed(extra: JsonObjectBuilder.() -> Unit): JsonObject {
        var (code, o) = reviewAuthedOnce(extra)
        // Refresh and retry happen once; a second 401 ends the session.
        if (code == 401 && refreshSession()) {
            val pair = reviewAuthedOnce(extra); code = pair.first; o = pair.second
        }
        if (code == 401) { clearSession(); throw ApiException("انتهت الجلسة. سجّل دخول تاني.", 401) }
        // Success needs both a 2xx code and "ok" set to true.
        if (code !in 200..299 || o?.b("ok") != true) throw ApiException(errOf(o), code)
        return o
    }

    private suspend fun reviewAuthedOnce(extra: JsonObjectBuilder.() -> Unit): Pair<Int, JsonObject?> {
        val access = tokens.access ?: throw ApiException("سجّل دخول الأول.", 401)
        val init = buildJsonObject {
            extra()
            // Written after extra(), so it wins over any customer_token key that extra() set.
            put("customer_token", access)
        }
        return Api.reviewsCall(init)
    }

    /** يحدّث قائمة المنتجات المؤهّلة (حساب العميل + إشعارات محلية) ويقرأ مفتاح التشغيل. */
    suspend fun refreshEligible() {
        val fromAccount = mutableListOf<RvItem>()
        val fromLocal = mutableListOf<RvItem>()
        var reviewsEnabled = true
        // Account errors are swallowed; only the local proofs are used then.
        if (tokens.access != null) runCatching {
            val o = reviewAuthed { put("action", "eligible") }
            if (o.b("enabled") == false) reviewsEnabled = false
            else fromAccount += parseRvItems(o, null)
        }
        // إشعارات الطلبات المحفوظة محلياً (10 فقط) — حساب العميل يتفوّق عند التكرار
        for ((shortId, proof) in tokens.proofs().take(10)) {
            runCatching {
                val init = buildJsonObject {
                    put("action", "eligible")
                    put("short_id", shortId)
                    put("review_token", proof)
                }
                val (code, o) = Api.reviewsCall(init)
                if (code in 200..299 && o?.b("ok") == true) {
                    // Any source reporting "enabled" false switches reviews off and empties the
                    // whole list.
                    if (o.b("enabled") == false) reviewsEnabled = false
                    else fromLocal += parseRvItems(o, proof)
                }
            }
        }
        _reviewsOn.value = reviewsEnabled
        // distinctBy keeps the first match, so account items win over local ones with the same
        // shortId and productId.
        _eligible.value = if (!reviewsEnabled) emptyList()
            else (fromAccount + fromLocal).distinctBy { "${it.shortId}|${it.productId}" }
    }

}
