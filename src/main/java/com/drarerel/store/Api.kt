/*
 * Wraps the store's Supabase backend in one object that builds HTTP requests for table reads under
 * /rest/v1, database RPCs under /rest/v1/rpc and edge functions under /functions/v1. Each public
 * method turns its arguments into query parameters or a JSON body and passes them to restGet or
 * post. Those feed exec, which runs the call off the main thread and returns the status code and
 * body text. Table reads then go through getList, which decodes a JSON array with the shared json
 * instance, while RPC and function callers parse or inspect the reply themselves. One OkHttpClient
 * and one Json configuration are shared by every call, and handling of non-2xx replies differs per
 * method: some throw ApiException, some return null or false, some ignore the status.
 */
package com.drarerel.store

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * عميل شبكة بسيط لـ Supabase عبر PostgREST (الكتالوج) و Edge Functions (الطلبات/الكوتات).
 * بدون SDK — طلبات HTTP مباشرة بمفتاح anon العام.
 */
object Api {
    /**
     * ignoreUnknownKeys lets rows with extra columns decode. coerceInputValues falls back to
     * declared defaults for bad or null input on non-nullable properties. encodeDefaults makes
     * encoded request objects such as OrderRequest include fields left at their default values.
     */
    val json = Json { ignoreUnknownKeys = true; coerceInputValues = true; encodeDefaults = true }
    /**
     * A single client is reused by every request. A connect or read timeout ends up as the network
     * ApiException thrown from exec.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .build()
    /**
     * Media type attached to every request body built in post.
     */
    private val JSON_MT = "application/json".toMediaType()
    /**
     * User-facing message used for every transport-level failure, whatever its cause.
     */
    private val NET_ERR = "تعذر الاتصال بالإنترنت. تأكد من الشبكة وحاول تاني."

    /**
     * Sends the same key both as the apikey header and as a Bearer token. Every request built in
     * this object passes through here.
     */
    private fun Request.Builder.authd(): Request.Builder = this
        .header("apikey", Config.anonKey)
        .header("Authorization", "Bearer ${Config.anonKey}")

    /** ينفّذ الطلب ويرجع (كود, نص) — يلتقط أخطاء الإنترنت والـ timeout. */
    private suspend fun exec(req: Request): Pair<Int, String> = withContext(Dispatchers.IO) {
        // execute() blocks, which is why the call runs inside withContext(Dispatchers.IO). use
        // closes the response, and a missing body becomes an empty string, which then fails JSON
        // decoding in callers.
        try {
            http.newCall(req).execute().use { resp -> Pair(resp.code, resp.body?.string().orEmpty()) }
        } catch (e: Exception) {
            // Any exception from the call or from reading the body is replaced by ApiException
            // with code 0, and the original exception is not kept, so code 0 is how callers can
            // tell a network failure from an HTTP status.
            throw ApiException(NET_ERR, 0)
        }
    }

    /**
     * addQueryParameter percent-encodes each value, so PostgREST operator strings such as eq.true
     * or in.(a,b) travel as plain values. Repeated keys are kept, so min and max prices produce
     * two selling_price filters, which PostgREST combines with AND.
     */
    private fun restGet(path: String, params: List<Pair<String, String>>): Request {
        val u = "${Config.supabaseUrl}/rest/v1/$path".toHttpUrl().newBuilder()
        params.forEach { (k, v) -> u.addQueryParameter(k, v) }
        return Request.Builder().url(u.build()).authd().get().build()
    }

    /**
     * PostgREST answers table reads with a JSON array. A non-2xx status throws with the status
     * shown in the message, and any decode failure is replaced by a generic ApiException.
     */
    private suspend fun <T> getList(path: String, params: List<Pair<String, String>>, ser: KSerializer<T>): List<T> {
        val (code, body) = exec(restGet(path, params))
        if (code !in 200..299) throw ApiException("حصلت مشكلة في تحميل البيانات ($code).")
        return try { json.decodeFromString(ListSerializer(ser), body) }
        catch (e: Exception) { throw ApiException("بيانات غير متوقعة من السيرفر.") }
    }

    // POST بجسم JSON مع هيدرات إضافية اختيارية
    private suspend fun post(url: String, body: String, extra: Map<String, String> = emptyMap()): Pair<Int, String> {
        // extra is applied last and header() replaces earlier values, so a caller-supplied header
        // with the same name wins.
        val b = Request.Builder().url(url).authd().post(body.toRequestBody(JSON_MT))
            .header("Content-Type", "application/json")
        for ((k, v) in extra) b.header(k, v)
        return exec(b.build())
    }

    // ── المنتجات ──
    // order محذوف = أحدث.
    // inStockOnly ⇒ stock>0 + safka_is_active + is_active.
    // minPrice/maxPrice ⇒ فلتر على selling_price.
    // fields ⇒ أعمدة البحث (name+description افتراضياً).
    suspend fun products(
        categoryId: String? = null,
        query: String? = null,
        limit: Int = 24,
        offset: Int = 0,  // ترقيم (pagination)
        order: String = "created_at.desc",
        onlyDiscount: Boolean = false,  // خصم مباشر فقط (suggested_price>0)
        inStockOnly: Boolean = false,
        minPrice: Double? = null,
        maxPrice: Double? = null,
        fields: List<String> = listOf("name", "description"),
    ): List<Product> {
        // Listing columns leave out description and faqs; product() fetches those for a single
        // item.
        val cols = "id,name,images,selling_price,suggested_price,stock,category_id,sold_count,safka_is_active"
        // is_active=eq.true is always applied. Paging is offset-based: limit 24 with offset 24
        // returns the second page.
        val params = mutableListOf(
            "is_active" to "eq.true", "select" to cols, "order" to order,
            "limit" to "$limit", "offset" to "$offset",
        )
        if (categoryId != null) params.add("category_id" to "eq.$categoryId")
        // Together with the base is_active filter, this yields all three in-stock conditions.
        if (inStockOnly) { params.add("stock" to "gt.0"); params.add("safka_is_active" to "eq.true") }
        if (onlyDiscount) params.add("suggested_price" to "gt.0")
        // The Double is formatted by Kotlin's default toString, so 100 becomes gte.100.0.
        if (minPrice != null) params.add("selling_price" to "gte.$minPrice")
        if (maxPrice != null) params.add("selling_price" to "lte.$maxPrice")
        // A blank or null query adds no search filter at all.
        if (!query.isNullOrBlank()) {
            // تنظيف صارم لمنع حقن PostgREST داخل or=(...): نُسقط الأقواس/الفواصل/النجوم.
            val safe = query.trim().replace(Regex("[(),*]"), " ").replace(Regex("\\s+"), " ").trim()
            // If the query held only stripped characters, for example "()", safe is empty and the
            // list comes back unfiltered by text.
            if (safe.isNotEmpty()) {
                // For the query "shoe (red), big*", safe becomes "shoe red big", and with the
                // default fields the filter is or=(name.ilike.*shoe red
                // big*,description.ilike.*shoe red big*), where * is the ilike wildcard.
                val cond = fields.joinToString(",") { "$it.ilike.*$safe*" }
                params.add("or" to "($cond)")
            }
        }
        return getList("products", params, Product.serializer())
    }

    // منتجات حسب IDs — يُقسّم على دفعات من 50.
    suspend fun productsByIds(ids: List<String>): List<Product> {
        // Results are appended chunk by chunk. The order follows the server's reply within each
        // chunk, not the input order, and inactive products are simply absent.
        val out = mutableListOf<Product>()
        // IDs that are not 8 to 40 hex digits or dashes are dropped silently. An empty or fully
        // invalid list makes no request and returns an empty list.
        val valid = ids.filter { it.matches(Regex("^[0-9a-fA-F-]{8,40}$")) }
        // Requests run one after another. For example, 120 valid IDs mean three requests of 50, 50
        // and 20.
        for (chunk in valid.chunked(50)) {
            val params = listOf(
                "is_active" to "eq.true",
                "id" to "in.(${chunk.joinToString(",")})",
                "select" to "id,name,images,selling_price,suggested_price,stock,category_id,sold_count,safka_is_active",
            )
            out += getList("products", params, Product.serializer())
        }
        return out
    }

    /**
     * Unlike the list queries, there is no is_active filter here, so an inactive product is still
     * returned, with is_active included in its columns. The result is null when no row matches,
     * and id goes into the filter unvalidated.
     */
    suspend fun product(id: String): Product? {
        val cols = "id,name,description,category_id,images,faqs,selling_price,suggested_price,stock,is_active,safka_is_active,sold_count"
        return getList("products", listOf("id" to "eq.$id", "select" to cols), Product.serializer()).firstOrNull()
    }

    // ── الأقسام + العروض ──
    suspend fun categories(): List<Category> =
        getList("categories", listOf("is_active" to "eq.true", "order" to "sort_order.asc", "select" to "*"), Category.serializer())

    /**
     * Uses the same active filter and sort_order ordering as categories().
     */
    suspend fun offers(): List<Offer> =
        getList("offers", listOf("is_active" to "eq.true", "order" to "sort_order.asc", "select" to "*"), Offer.serializer())

    // أسئلة الشات الجاهزة
    suspend fun botCanned(): List<CannedAnswer> = getList(
        "bot_messages",
        listOf("select" to "title,keywords,reply,sort", "active" to "eq.true", "order" to "sort"),
        CannedAnswer.serializer(),
    )

    // إعدادات البوت (مفتاح/قيمة)
    suspend fun botSettings(): Map<String, String> =
        getList("bot_settings", listOf("select" to "key,value"), BotSettingRow.serializer())
            .mapNotNull { row ->
                val v = row.value ?: return@mapNotNull null
                // Rows without a value are skipped. A primitive value becomes its text content, so
                // a JSON string loses its quotes. Objects and arrays map to an empty string, and
                // when keys repeat, toMap keeps the last one.
                row.key to ((v as? JsonPrimitive)?.content ?: "")
            }.toMap()

    // حجز محادثة مباشرة للأدمن (الشات البوت): يُنشئ handoff مفتوح بمحتوى الشات.
    suspend fun insertHandoff(name: String, phone: String, productId: String?, orderNo: String, chat: String): Boolean {
        // Blank optional fields are sent as explicit JSON null instead of being omitted. A
        // non-blank order number is prefixed, so 1234 is stored as ELF-1234.
        val body = buildJsonObject {
            put("name", name)
            put("phone", phone)
            if (!productId.isNullOrBlank()) put("product_id", productId) else put("product_id", JsonNull)
            if (orderNo.isBlank()) put("order_no", JsonNull) else put("order_no", "ELF-$orderNo")
            put("chat", chat)
            put("status", "open")
        }.toString()
        val url = "${Config.supabaseUrl}/rest/v1/handoffs"
        // return=minimal asks the server not to echo the inserted row, so only the status is
        // checked. A network failure still throws from exec rather than returning false.
        val (code, _) = post(url, body, mapOf("Prefer" to "return=minimal"))
        return code in 200..299
    }

    // عروض المعرض (showcase) + بياناتها
    suspend fun showcaseOffers(): List<ShowcaseOffer> {
        // Runs in two steps: fetch the active showcase offers in sort order, then fetch their
        // products in a single in.(...) request.
        val offs = getList("offers", listOf(
            "kind" to "eq.showcase", "is_active" to "eq.true", "select" to "product_id,sort_order,title_ar", "order" to "sort_order.asc"),
            ShowcaseRow.serializer())
        // Offers with no product_id or an ID that fails the pattern are skipped, and duplicate IDs
        // are requested once.
        val ids = offs.mapNotNull { it.productId }
            .filter { it.matches(Regex("^[0-9a-fA-F-]{8,40}$")) }.distinct()
        if (ids.isEmpty()) return emptyList()
        val prods = getList("products", listOf(
            "id" to "in.(${ids.joinToString(",")})", "is_active" to "eq.true",
            "select" to "id,name,selling_price,images,stock",
            "limit" to "${ids.size}"), Product.serializer())
        // Offers whose productId was filtered out above find no entry here and are dropped in the
        // mapping below.
        val byId = prods.associateBy { it.id }
        // Output keeps the offers' sort order. Offers whose product is missing, inactive or out of
        // stock are dropped, and a blank title falls back to the product name.
        return offs.mapNotNull { o ->
            val p = byId[o.productId] ?: return@mapNotNull null
            // The product query does not filter on stock, so out-of-stock items are removed at
            // this point instead.
            if (p.stock <= 0) return@mapNotNull null
            // The first image is used as the thumbnail, or null when the product has no images.
            ShowcaseOffer(p.id, o.titleAr?.takeIf { it.isNotBlank() } ?: p.name,
                p.images.firstOrNull(), p.sellingPrice)
        }
    }

    // app_config
    suspend fun appConfig(): JsonObject? =
        getList("app_config", listOf("id" to "eq.main", "select" to "config,updated_at"), AppConfigRow.serializer())
            .firstOrNull()?.config

    // إعداد واحد بمفتاح
    suspend fun setting(key: String): JsonObject? =
        getList("store_settings", listOf("key" to "eq.$key", "select" to "*"), SettingRow.serializer())
            .firstOrNull()?.value

    // أسعار الشحن: يحاول الأعمدة الكاملة، ويرجع لأعمدة أقل عند الفشل
    suspend fun shippingRates(): List<ShippingRate> = try {
        // Every ApiException triggers the reduced retry: a non-2xx status, a decode failure, and
        // also a network failure from exec. Only the second attempt's error reaches the caller.
        getList("shipping_rates", listOf("is_active" to "eq.true", "order" to "price.asc",
            "select" to "safka_id,name_ar,price,est_min_days,est_max_days,cities"), ShippingRate.serializer())
    } catch (_: ApiException) {
        // Same query without est_min_days and est_max_days.
        getList("shipping_rates", listOf("is_active" to "eq.true", "order" to "price.asc",
            "select" to "safka_id,name_ar,price,cities"), ShippingRate.serializer())
    }

    /**
     * The RPC is called with POST and an empty JSON object as its argument list.
     */
    suspend fun liveDeals(): List<Deal> {
        val (code, body) = post("${Config.supabaseUrl}/rest/v1/rpc/get_live_deals", "{}")
        // A non-2xx status throws, but an unparseable body yields an empty list instead of an
        // error.
        if (code !in 200..299) throw ApiException("deals")
        return try { json.decodeFromString(ListSerializer(Deal.serializer()), body) } catch (e: Exception) { emptyList() }
    }

    /**
     * A decode failure is not caught here, so the serialization exception reaches the caller as-is
     * rather than as ApiException.
     */
    suspend fun referralCodeFor(phone: String, shortId: String): ReferralInfo {
        val body = buildJsonObject { put("p_phone", phone); put("p_short_id", shortId) }.toString()
        val (code, resp) = post("${Config.supabaseUrl}/rest/v1/rpc/referral_code_for", body)
        if (code !in 200..299) throw ApiException("referral")
        return json.decodeFromString(ReferralInfo.serializer(), resp)
    }

    /**
     * products!inner makes the embedded product an inner join, so videos whose product fails
     * products.is_active=eq.true are dropped, not returned with a null product. At most 50 rows
     * are returned.
     */
    suspend fun productVideos(): List<VideoItem> = getList(
        "product_videos",
        listOf(
            "select" to "id,product_id,video_url,title,sort_order,created_at,products!inner(id,name,images,selling_price,suggested_price,stock,category_id,sold_count,is_active,safka_is_active)",
            "is_active" to "eq.true", "products.is_active" to "eq.true",
            "order" to "sort_order.asc,created_at.desc", "limit" to "50"),
        VideoItem.serializer())

    // ── الفاوتشرات ──
    suspend fun validateCoupon(code: String, itemsTotal: Double, productIds: List<String>, phone: String = ""): CouponResult {
        // An empty phone is still sent as an empty string, and product IDs are sent as a JSON
        // array of strings.
        val body = buildJsonObject {
            put("p_code", code)
            put("p_items_total", itemsTotal)
            put("p_phone", phone)
            put("p_product_ids", JsonArray(productIds.map { JsonPrimitive(it) }))
        }.toString()
        val (c, resp) = post("${Config.supabaseUrl}/rest/v1/rpc/validate_coupon", body)
        if (c !in 200..299) throw ApiException("تعذر التحقق من الكوبون دلوقتي.")
        return try { json.decodeFromString(CouponResult.serializer(), resp) }
        catch (e: Exception) { throw ApiException("رد غير متوقع من السيرفر.") }
    }

    // إحصائية (best-effort — لا نفشل الطلب بسببها)
    suspend fun sendAnalytics(body: String) {
        // Throwable is caught, so network errors are swallowed too, and the reply status is never
        // examined.
        try { post("${Config.supabaseUrl}/functions/v1/analytics", body) } catch (_: Throwable) {}
    }

    // ── إنشاء الطلب (Edge Function) ──
    suspend fun createOrder(req: OrderRequest): OrderResult {
        // The body is encoded with the shared json, so default-valued fields of the request are
        // sent as well.
        val (code, resp) = post("${Config.supabaseUrl}/functions/v1/create-order",
            json.encodeToString(OrderRequest.serializer(), req))
        // The reply is parsed whatever the status, so that a server-supplied error text can be
        // shown.
        val parsed = try { json.decodeFromString(OrderResult.serializer(), resp) } catch (e: Exception) { null }
        // A 2xx reply with ok false still fails. The thrown message prefers the server's non-blank
        // error text, and the HTTP status is attached as the code.
        if (code !in 200..299 || parsed == null || !parsed.ok) {
            throw ApiException(parsed?.error?.takeIf { it.isNotBlank() } ?: "تعذر إرسال الطلب. حاول تاني بعد شوية.",
                code)
        }
        return parsed
    }

    // ── حساب العميل (Edge Function customer-account) ──
    suspend fun customerAccount(body: JsonObject): Pair<Int, JsonObject?> {
        // Status and body are returned without checking the status. A body that is not a JSON
        // object, or cannot be parsed, gives null. Network failures still throw from exec.
        val (code, resp) = post("${Config.supabaseUrl}/functions/v1/customer-account", body.toString())
        return code to runCatching { json.parseToJsonElement(resp) as? JsonObject }.getOrNull()
    }

    // ── التقييمات ──
    // استدعاء دالة product-reviews
    suspend fun reviewsCall(body: JsonObject): Pair<Int, JsonObject?> {
        // Same contract as customerAccount: status plus optional object, with no status check
        // here.
        val (code, resp) = post("${Config.supabaseUrl}/functions/v1/product-reviews", body.toString())
        return code to runCatching { json.parseToJsonElement(resp) as? JsonObject }.getOrNull()
    }

    // المنشور للعامة — يرجع كائن JSON أو null
    suspend fun publicReviews(productId: String): JsonObject? {
        // The number of returned reviews is fixed at 10 per call.
        val body = buildJsonObject { put("p_product_id", productId); put("p_limit", 10) }.toString()
        val (code, resp) = post("${Config.supabaseUrl}/rest/v1/rpc/public_reviews", body)
        if (code !in 200..299) return null
        val el = runCatching { json.parseToJsonElement(resp) }.getOrNull()
        // Accepts either a JSON object or an array whose first element is an object; [{...}]
        // yields that inner object.
        return (el as? JsonObject) ?: (el as? JsonArray)?.firstOrNull() as? JsonObject
    }

    // ملخصات التقييمات لعدة منتجات
    suspend fun reviewSummaries(ids: List<String>): JsonArray? {
        val body = buildJsonObject { put("p_product_ids", JsonArray(ids.map { JsonPrimitive(it) })) }.toString()
        val (code, resp) = post("${Config.supabaseUrl}/rest/v1/rpc/review_summaries", body)
        // Null covers both a non-2xx status and a body that is not a JSON array.
        return if (code in 200..299) runCatching { json.parseToJsonElement(resp) as? JsonArray }.getOrNull() else null
    }

    // ── حساب الخصم (discount-quote edge fn) ──
    suspend fun discountQuote(
        items: List<CartLine>, phone1: String, phone2: String, deviceId: String, coupon: String,
    ): Quote {
        // Each cart line is reduced to product_id and qty only.
        val body = buildJsonObject {
            put("items", JsonArray(items.map { line ->
                buildJsonObject { put("product_id", line.productId); put("qty", line.qty) }
            }))
            put("phone1", phone1)
            // Optional phone2 and coupon_code are omitted when blank rather than sent empty.
            if (phone2.isNotBlank()) put("phone2", phone2)
            put("device_id", deviceId)
            if (coupon.isNotBlank()) put("coupon_code", coupon)
        }.toString()
        val (c, resp) = post("${Config.supabaseUrl}/functions/v1/discount-quote", body)
        val j = runCatching { json.parseToJsonElement(resp) as? JsonObject }.getOrNull()
        // Success needs all three: a 2xx status, an object body, and b("ok") on it returning true.
        // Only then is the object handed to parseQuote.
        if (c in 200..299 && j != null && j.b("ok") == true) return parseQuote(j)
        // The error text comes from s("error") when it is non-blank, otherwise a fixed message is
        // used, and the HTTP status is attached.
        throw ApiException(j?.let { it.s("error") }?.takeIf { it.isNotBlank() } ?: "تعذر حساب الخصم دلوقتي.", c)
    }

    // ── تتبع الطلب ──
    suspend fun trackOrder(shortId: String, phone: String): TrackResult {
        val body = buildJsonObject { put("p_short_id", shortId); put("p_phone", phone) }.toString()
        val (c, resp) = post("${Config.supabaseUrl}/rest/v1/rpc/track_order", body)
        // Non-2xx and unparseable replies each raise their own user-facing message.
        if (c !in 200..299) throw ApiException("تعذر تتبع الطلب دلوقتي.")
        return try { json.decodeFromString(TrackResult.serializer(), resp) }
        catch (e: Exception) { throw ApiException("رد غير متوقع من السيرفر.") }
    }

    // ── السلة المتروكة ──
    suspend fun saveAbandonedCart(session: String, name: String, phone: String, lines: List<CartLine>, total: Double) {
        // Unlike discountQuote, each line here also carries the name and price.
        val arr = JsonArray(lines.map { i -> buildJsonObject {
            put("product_id", i.productId); put("name", i.name); put("qty", i.qty); put("price", i.price)
        } })
        val body = buildJsonObject {
            put("p_session", session); put("p_name", name); put("p_phone", phone); put("p_items", arr); put("p_total", total)
        }.toString()
        // The reply is ignored. Only a network failure, raised by exec, reaches the caller.
        post("${Config.supabaseUrl}/rest/v1/rpc/save_abandoned_cart", body)
    }

    suspend fun recoverAbandonedCart(session: String) {
        val body = buildJsonObject { put("p_session", session) }.toString()
        // Same contract as saveAbandonedCart: only network errors surface.
        post("${Config.supabaseUrl}/rest/v1/rpc/recover_abandoned_cart", body)
    }

    // ── كتم إشعارات الطلبات (RPC set_push_muted) ──
    suspend fun setPushMuted(token: String, muted: Boolean): Boolean {
        val body = buildJsonObject { put("p_token", token); put("p_muted", muted) }.toString()
        // Every failure, including the network ApiException, collapses to false.
        return try {
            val (c, _) = post("${Config.supabaseUrl}/rest/v1/rpc/set_push_muted", body)
            c in 200..299
        } catch (_: Exception) { false }
    }

    // ── تسجيل FCM token ──
    // عبر RPC register_push_token؛ ولو فشل نرجع لـ POST مباشر على push_tokens (دمج عند تكرار token).
    suspend fun registerPushToken(token: String, phone: String? = null) {
        // p_phone is left out entirely when phone is null.
        val rpcBody = buildJsonObject { put("p_token", token); if (phone != null) put("p_phone", phone) }.toString()
        val (rc, _) = post("${Config.supabaseUrl}/rest/v1/rpc/register_push_token", rpcBody)
        // Fallback upsert: on_conflict=token with merge-duplicates updates the existing row for a
        // repeated token instead of failing. Its own reply is ignored.
        if (rc !in 200..299) {
            val body = buildJsonObject {
                put("token", token); put("platform", "android")
                if (phone != null) put("phone", phone)
            }.toString()
            post("${Config.supabaseUrl}/rest/v1/push_tokens?on_conflict=token", body,
                mapOf("Prefer" to "resolution=merge-duplicates,return=minimal"))
        }
    }

    /**
     * Private row shapes decoded only by appConfig and showcaseOffers. The nullable defaults let
     * missing columns decode as null.
     */
    @Serializable private data class AppConfigRow(val config: JsonObject? = null)
    @Serializable private data class ShowcaseRow(
        @SerialName("product_id") val productId: String? = null,
        @SerialName("sort_order") val sortOrder: Int? = null,
        @SerialName("title_ar") val titleAr: String? = null,
    )
}
