package com.drarerel.store

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlin.Triple
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Holds state shared by the app's screens. Coroutines launched in viewModelScope are cancelled
 * when this view model is cleared.
 */
class AppViewModel(app: Application) : AndroidViewModel(app) {
    internal val local = LocalStore(app)
    internal val push: PushNotifier = FcmPushNotifier(app, StubPushNotifier(local))

    /**
     * Eagerly starts collecting the stored cart as soon as the view model is created, so the cart
     * is current before any screen subscribes. Until the first emission, the value is an empty
     * list.
     * Eager sharing keeps cart.value current even with no collectors, since requestQuote reads it
     * directly.
     */
    val cart: StateFlow<List<CartLine>> = local.cart.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /**
     * Home, rates and videos start as Loading, so screens show a loading state instead of empty
     * data until the first result arrives.
     */
    private val _home = MutableStateFlow<Load<HomeData>>(Load(loading = true))
    val home: StateFlow<Load<HomeData>> = _home.asStateFlow()
    // Remote contact links + delivery window, with safe defaults.
    private val _contact = MutableStateFlow(Contact("", ""))
    val contact: StateFlow<Contact> = _contact.asStateFlow()
    private val _delivery = MutableStateFlow(DeliveryCfg(1, 5, true))
    val delivery: StateFlow<DeliveryCfg> = _delivery.asStateFlow()
    // Shipping rates are loaded once and then kept.
    private val _rates = MutableStateFlow<Load<List<ShippingRate>>>(Load(loading = true))
    val rates: StateFlow<Load<List<ShippingRate>>> = _rates.asStateFlow()
    private val _lastOrder = MutableStateFlow<OrderResult?>(null)
    val lastOrder: StateFlow<OrderResult?> = _lastOrder.asStateFlow()
    /** آخر إدخال في حقل التتبّع. */
    val lastTrackInput = MutableStateFlow("")
    // الكوبون مع قيمتين عدديتين مرتبطتين به
    private val coupon = MutableStateFlow(Triple("", 0.0, 0.0))
    private val _deals = MutableStateFlow<Map<String, Deal>>(emptyMap())
    val deals: StateFlow<Map<String, Deal>> = _deals.asStateFlow()

    // موقع الشحن — يُحمَّل من التخزين عند الإقلاع
    private val _shipSel = MutableStateFlow<ShipSel?>(null)
    val shipSel: StateFlow<ShipSel?> = _shipSel.asStateFlow()
    data class ShipSel(val govId: String, val cityId: String)
    // هاتف السلة — يُحمَّل بأولوية للهاتف المحفوظ ثم لآخر هاتف في التتبّع
    private val _cartPhone = MutableStateFlow("")
    val cartPhone: StateFlow<String> = _cartPhone.asStateFlow()
    private val _referral = MutableStateFlow<ReferralInfo?>(null)
    val referral: StateFlow<ReferralInfo?> = _referral.asStateFlow()

    // ── الفيديوهات القصيرة ──────
    private val _videos = MutableStateFlow(Load<List<VideoItem>>(loading = true))
    val videos: StateFlow<Load<List<VideoItem>>> = _videos.asStateFlow()

    // ── تسجيل الدخول ──
    private val tokens = SecureTokens(app)
    private val _profile = MutableStateFlow<Profile?>(null)
    val profile: StateFlow<Profile?> = _profile.asStateFlow()
    /**
     * Starts from whether an access token is already stored, so a saved session counts as logged
     * in before any profile loads.
     */
    private val _loggedIn = MutableStateFlow(tokens.access != null)
    val loggedIn: StateFlow<Boolean> = _loggedIn.asStateFlow()

    // ── ملخّصات التقييم ──
    private val _summaries = MutableStateFlow<Map<String, RvSummary>>(emptyMap())
    val summaries: StateFlow<Map<String, RvSummary>> = _summaries.asStateFlow()
    private val askedSum = mutableSetOf<String>()   // طلبات ملخّص أُطلقت
    private val pendingSum = mutableSetOf<String>()
    private var dealJob: Job? = null
    private var sumJob: Job? = null
    private val _eligible = MutableStateFlow<List<RvItem>>(emptyList()) // للمراجعة
    val eligible: StateFlow<List<RvItem>> = _eligible.asStateFlow()
    /** false = نظام المراجعات معطّل. */
    private val _reviewsOn = MutableStateFlow(true)
    val reviewsOn: StateFlow<Boolean> = _reviewsOn.asStateFlow()

    // Recently opened product ids, newest first, capped at 10; persisted.
    private val _recent = MutableStateFlow<List<String>>(emptyList())
    val recent: StateFlow<List<String>> = _recent.asStateFlow()
    // Wishlist — favourited product ids (newest first), persisted.
    private val _favs = MutableStateFlow<List<String>>(emptyList())
    val favs: StateFlow<List<String>> = _favs.asStateFlow()

    /** Latest delivery quote; null when there is none. */
    val quote = MutableStateFlow<Quote?>(null)
    /** الكوبون الفعّال. */
    val couponCode = MutableStateFlow("")
    private val _firstOrder = MutableStateFlow<FirstOrderCfg?>(null) // عرض أول طلب
    val firstOrder: StateFlow<FirstOrderCfg?> = _firstOrder.asStateFlow()

    private val refreshLock = Mutex()
    /** هل هذا المستخدم مكتوم التذكير. */
    internal val _promoMuted = MutableStateFlow(false)
    val promoMuted: StateFlow<Boolean> = _promoMuted.asStateFlow()

    init {
        // Each startup step has its own runCatching so one failure cannot stop the rest or fail
        // construction.
        runCatching { refreshHome() }

        // — بيانات أساسية —
        runCatching { loadSettings() }
        runCatching { registerLaunch() }
        runCatching { refreshDeals() }
        runCatching { refreshConfig() }

        // — بيانات المستخدم محلياً —
        viewModelScope.launch {
            runCatching {
                _favs.value = local.favs()
            }
        }
        viewModelScope.launch {
            runCatching { _recent.value = local.recent() }
        }
        // The outer runCatching only covers starting the coroutine. Failures inside it are caught
        // by the inner one.
        runCatching {
            // عرض أول طلب — إعداد عام، يُحمَّل في الخلفية
            viewModelScope.launch {
                runCatching { _firstOrder.value = parseFirstOrder(Api.setting("first_order")) }
            }
        }
        runCatching {
            // المنتجات المؤهلة للمراجعة
            viewModelScope.launch {
                runCatching { refreshEligible() }
            }
        }

        // — إذا كان المتسوّق مسجّلاً: ربط الجهاز وجلب ملفه الشخصي —
        runCatching { if (tokens.access != null) bindDevice() }
        runCatching { if (tokens.access != null) viewModelScope.launch { runCatching { loadProfile() } } }

        runCatching { loadRates() }                  // أسعار الشحن
        viewModelScope.launch {
            runCatching {
                // Stays null when nothing was stored.
                local.shipSel()?.let { _shipSel.value = ShipSel(it.first, it.second) }
            }
            // هاتف الشحن: الأولوية للهاتف المحفوظ ثم لآخر هاتف في التتبّع
            runCatching {
                val saved = local.savedPhone()
                // A saved phone wins even when empty, since only null falls back. Otherwise the
                // phone is the text after the first "|" of the last tracking entry, or empty if
                // there is none.
                _cartPhone.value = saved ?: local.lastTrack().substringAfter("|", "")
            }
        }
        viewModelScope.launch {
            runCatching { _promoMuted.value = local.promoMuted() }
        }
        viewModelScope.launch {
            // Takes the whole stored tracking value, unlike the cart phone, which keeps only the
            // part after "|".
            runCatching { lastTrackInput.value = local.lastTrack() }
        }
    }

    /**
     * Declared after the init block, so it is still unset while init runs; nothing in init, or in
     * a coroutine that starts immediately from it, may read or write it.
     */
    private val _cartNotice = MutableStateFlow<String?>(null)
    val cartNotice: StateFlow<String?> = _cartNotice.asStateFlow()

    // Checkout form kept in the secure token store under "sc"; failures are ignored.
    fun savedCheckout(): JsonObject? = runCatching {
        // Returns null when the key is absent, the text is not JSON, not an object, or another owner's.
        tokens.get("sc")?.let { Json.parseToJsonElement(it) as? JsonObject }
            ?.takeIf { (it.s("owner") ?: "") == (_profile.value?.id ?: "") }
    }.getOrNull()
    fun saveCheckout(o: JsonObject) { runCatching { tokens.put("sc", o.toString()) } }
    fun clearCheckout() { runCatching { tokens.remove("sc") } }

    fun markViewed(id: String) {
        // Only ids of 8 to 40 hex digits or hyphens are recorded. Anything else, including an
        // empty string, is silently ignored.
        if (!id.matches(Regex("^[0-9a-fA-F-]{8,40}$"))) return
        // Moves the id to the front without duplicating it, then trims to 10. Viewing b in [a, b,
        // c] gives [b, a, c].
        val next = (listOf(id) + _recent.value.filter { it != id }).take(10)
        _recent.value = next
        // The in-memory list updates at once. A failed save is dropped, so the stored list can lag
        // behind it.
        viewModelScope.launch { runCatching { local.saveRecent(next) } }
    }

    fun clearRecent() {
        _recent.value = emptyList()
        viewModelScope.launch { runCatching { local.saveRecent(emptyList()) } }
    }

    fun toggleFav(id: String) {
        val cur = _favs.value
        // Tapping a favourited id removes it. Otherwise it is prepended, so [x] becomes [y, x].
        val next = if (cur.contains(id)) cur - id else listOf(id) + cur
        _favs.value = next
        viewModelScope.launch { runCatching { local.saveFavs(next) } }
    }

    fun refreshConfig(): Job = viewModelScope.launch { RemoteCfg.refresh(getApplication()) }

    /** Sends the current push token, together with the saved phone, to the
     *  backend. Best-effort; failures are swallowed. */
    fun registerLaunch(): Job = viewModelScope.launch(Dispatchers.IO) {
        // If the token fetch throws, no registration is sent.
        runCatching {
            val fresh = push.token()
            val saved = local.savedPhone()
            Api.registerPushToken(fresh, saved)
        }
    }

    fun setPromoEnabled(enabled: Boolean, done: (Boolean) -> Unit): Job = viewModelScope.launch {
        PromoEnabledUpdate.run(enabled, this@AppViewModel, done)
    }

    fun refreshHome(): Job = viewModelScope.launch {
        _home.value = _home.value.copy(loading = true, error = null)
        try {
            // Inside coroutineScope, a failing child coroutine is rethrown here and caught below
            // instead of failing viewModelScope.
            val data = coroutineScope { HomeDataLoader.load(this) }
            _home.value = Load(data = data)
        } catch (e: ApiException) {
            // The last loaded data is kept, so the screen shows it along with the error.
            _home.value = Load(data = _home.value.data, error = e.message)
        } catch (e: Exception) {
            _home.value = Load(data = _home.value.data, error = "حصلت مشكلة غير متوقعة.")
        }
    }

    private fun loadSettings(): Job = viewModelScope.launch {
        runCatching {
            Api.setting("contact")?.let {
                _contact.value = Contact(
                    whatsapp = it["whatsapp"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                    facebook = it["facebook"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                )
            }
        }
        // Each setting is read in its own runCatching, so a failed contact read still lets
        // delivery load. A failure keeps the defaults.
        runCatching {
            Api.setting("delivery")?.let {
                _delivery.value = DeliveryCfg(
                    minDays = it["min_days"]?.jsonPrimitive?.intOrNull ?: 1,
                    maxDays = it["max_days"]?.jsonPrimitive?.intOrNull ?: 5,
                    skipFriday = it["skip_friday"]?.jsonPrimitive?.booleanOrNull ?: true,
                )
            }
        }
    }

    fun loadRates(): Job = viewModelScope.launch {
        // Only loaded data stops a reload. After an error data is null, so the next call tries
        // again.
        if (_rates.value.data != null) return@launch
        _rates.value = Load(loading = true)
        _rates.value = try { Load(data = Api.shippingRates()) }
        catch (e: Exception) { Load(error = e.message ?: "تعذر تحميل المحافظات.") }
    }

    fun addToCart(p: Product, qty: Int): Job = viewModelScope.launch { AddToCartAction(this@AppViewModel, p, qty).run() }
    /** Adds one of each product to the cart and saves the cart once. */
    fun addAllToCart(ps: List<Product>): Job = viewModelScope.launch {
        val lines = cart.value.toMutableList()
        for (p in ps) {
            Analytics.track("add_to_cart", p.id)
            val i = lines.indexOfFirst { ln -> ln.productId == p.id }
            // The cap is the stock when it is positive, otherwise 99, and never more than 20.
            // Stock 5 gives 5 and stock 0 gives 20.
            val cap = minOf(if (p.stock > 0) p.stock else 99, 20)
            if (i >= 0) {
                val l = lines[i]
                // An existing line also takes the product's current selling price.
                lines[i] = l.copy(price = p.sellingPrice, qty = (l.qty + 1).coerceAtMost(cap))
            } else {
                lines.add(
                    CartLine(p.id, p.name, p.images.firstOrNull(), p.sellingPrice, 1)
                )
            }
        }
        // Every product is merged into one copy of the cart, so storage is written once, not once
        // per product.
        local.saveCart(lines)
    }
    // A quantity of 0 or less removes the line; quantities are capped at 20.
    fun setQty(id: String, qty: Int): Job = viewModelScope.launch {
        val next = cart.value.mapNotNull {
            if (it.productId == id) {
                if (qty <= 0) null else it.copy(qty = qty.coerceAtMost(20))
            } else it
        }
        local.saveCart(next)
    }
    fun clearCart(): Job = viewModelScope.launch { local.saveCart(emptyList()) }

    fun dismissCartNotice() {
        _cartNotice.value = null
    }

    /**
     * Re-checks the cart against the server: drops lines whose product is gone or unavailable,
     * and refreshes name, image, price and quantity of the rest. Leaves a notice when anything changed.
     */
    fun syncCart(): Job = viewModelScope.launch {
        val lines = cart.value
        if (lines.isEmpty()) return@launch
        val byId = runCatching {
            Api.productsByIds(lines.map { it.productId }).associateBy { it.id }
        }.getOrNull() ?: return@launch
        var removed = 0
        var updated = 0
        val next = lines.mapNotNull { line ->
            val product = byId[line.productId]
            // A product the server did not return counts as gone, the same as one marked
            // unavailable.
            if (product != null && product.available) {
                // At least 1, at most the stock and never more than 20 per line.
                val qty = line.qty.coerceAtMost(min(product.stock, 20)).coerceAtLeast(1)
                // Only quantity or price changes count toward the notice. New names or images are
                // saved without one.
                if (qty != line.qty || product.sellingPrice != line.price) updated++
                line.copy(
                    name = product.name.ifBlank { line.name },
                    image = product.images.firstOrNull() ?: line.image,
                    price = product.sellingPrice,
                    qty = qty,
                )
            } else {
                removed++
                null
            }
        }
        // Lines are compared by value, so the cart is written only when some field actually
        // changed.
        if (next != lines) local.saveCart(next)
        val notes = mutableListOf<String>()
        if (removed > 0) {
            notes.add("\u0634\u0644\u0646\u0627 $removed \u0645\u0646\u062a\u062c \u0645\u0628\u0642\u0627\u0634 \u0645\u062a\u0627\u062d \u0645\u0646 \u0627\u0644\u0633\u0644\u0629.")
        }
        if (updated > 0) {
            notes.add("\u062d\u062f\u0651\u062b\u0646\u0627 \u0627\u0644\u0633\u0639\u0631 \u0623\u0648 \u0627\u0644\u0643\u0645\u064a\u0629 \u0644\u0628\u0639\u0636 \u0627\u0644\u0645\u0646\u062a\u062c\u0627\u062a.")
        }
        if (notes.isNotEmpty()) _cartNotice.value = notes.joinToString(" ")
    }

    /** The server's non-blank "error" message, or a generic one. */
    private fun errOf(obj: JsonObject?): String =
        obj?.let { it.s("error") }?.takeIf { it.isNotBlank() }
            ?: "\u062d\u0635\u0644\u062a \u0645\u0634\u0643\u0644\u0629. \u062d\u0627\u0648\u0644 \u062a\u0627\u0646\u064a."

    private fun clearSession() {
        tokens.clearAuth()
        _loggedIn.value = false
        _profile.value = null
    }

    /** Saves the tokens and profile of a successful account response. */
    private fun store(obj: JsonObject) {
        obj.s("access_token")?.let { tokens.put("a", it) }
        obj.s("refresh_token")?.let { tokens.put("r", it) }
        // A response without a profile keeps the one already shown.
        parseProfile(obj["profile"] as? JsonObject)?.let { _profile.value = it }
        // Read back from storage, so a response without an access token leaves an earlier one in
        // force.
        _loggedIn.value = tokens.access != null
        if (_loggedIn.value) {
            bindDevice()
            // Launched rather than awaited so storing returns at once. Its failure is ignored.
            viewModelScope.launch { runCatching { refreshEligible() } }
        }
    }

    @Throws(ApiException::class)
    suspend fun register(name: String, phone: String, password: String, marketing: Boolean) {
        val body = buildJsonObject {
            put("action", "register")
            put("name", name)
            put("phone", phone)
            put("password", password)
            put("data_consent", true)
            put("marketing_consent", marketing)
        }
        val (code, data) = Api.customerAccount(body)
        // A 2xx status is not enough. The body must also carry "ok": true.
        if (code !in 200..299 || data == null || data.b("ok") != true) {
            throw ApiException(errOf(data), code)
        }
        store(data)
    }

    @Throws(ApiException::class)
    suspend fun login(phone: String, password: String) {
        val body = buildJsonObject {
            put("action", "login")
            put("phone", phone)
            put("password", password)
        }
        val (code, data) = Api.customerAccount(body)
        if (code !in 200..299 || data == null || data.b("ok") != true) {
            throw ApiException(errOf(data), code)
        }
        store(data)
    }

    /**
     * Trades the stored refresh token for a new session, one caller at a time under [refreshLock].
     * Returns true only when the new session was stored.
     */
    private suspend fun refreshSession(): Boolean = refreshLock.withLock {
        // With no refresh token, this returns false without a network call.
        val refresh = tokens.refresh ?: return@withLock false
        try {
            val body = buildJsonObject {
                put("action", "refresh")
                put("refresh_token", refresh)
            }
            val (code, data) = Api.customerAccount(body)
            if (code in 200..299 && data != null && data.b("ok") == true) {
                store(data)
                true
            } else {
                // 401: the refresh token was rejected, so the session is over.
                // Any other failure keeps the tokens.
                if (code == 401) clearSession()
                false
            }
        } catch (e: Exception) {
            false
        }
    }

    // ───────── الحساب (يحتاج تسجيل دخول) ─────────
    // ApiException مع رمزها (401 = جلسة منتهية → تُمسح الجلسة).
    private suspend fun authed(action: String, extra: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit = {}): JsonObject {
        val (firstCode, firstBody) = authedOnce(action, extra)
        // Retries at most once, and only if refreshSession succeeds; authedOnce reads the token
        // again, so the retry carries the refreshed one.
        val (code, body) = if (firstCode == 401 && refreshSession()) authedOnce(action, extra) else Pair(firstCode, firstBody)
        // 401 بعد محاولة التجديد = الجلسة انتهت حقًا، فتُمسح الجلسة ويُطلب تسجيل الدخول من جديد.
        if (code == 401) { clearSession(); throw ApiException("انتهت الجلسة. سجّل دخول تاني.", 401) }
        // A body flagged ownership_required is returned before the status and ok checks, so the
        // caller receives it even on a non-2xx code or without ok.
        if (body?.b("ownership_required") == true) return body
        if (code !in 200..299 || body?.b("ok") != true) throw ApiException(errOf(body), code)
        return body
    }
    private suspend fun authedOnce(action: String, extra: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit): Pair<Int, JsonObject?> {
        // Without a stored token this throws before any request, so authed does not clear the
        // session.
        val token = tokens.access ?: throw ApiException("سجّل دخول الأول.", 401)
        val body = buildJsonObject {
            put("action", action); put("access_token", token)
            extra()
        }
        return Api.customerAccount(body)
    }
    suspend fun loadProfile() { parseProfile(authed("profile")["profile"] as? JsonObject)?.let { _profile.value = it } }
    suspend fun accountOrders(): List<AcctOrder> = parseOrders(authed("orders")["orders"] as? JsonArray)
    suspend fun accountReferral(): JsonObject = authed("referral")
    suspend fun updateProfile(name: String, address: String, marketing: Boolean) {
        val b = authed("update_profile") {
            put("display_name", name); put("address", address); put("marketing_opt_in", marketing)
        }
        val prof = (b["profile"] as? JsonObject)?.let { parseProfile(it) }
        // A response without a profile falls back to a full reload.
        if (prof != null) _profile.value = prof else loadProfile()
    }
    /**
     * A failed profile reload does not fail the deletion request.
     */
    suspend fun requestDeletion() { authed("request_deletion"); runCatching { loadProfile() } }
    fun logout() = viewModelScope.launch {
        // The token is read before clearSession, which would otherwise leave nothing to send; the
        // local session ends even if the server logout fails.
        val token = tokens.access; clearSession(); clearCheckout()
        runCatching { if (token != null) Api.customerAccount(buildJsonObject { put("action", "logout"); put("access_token", token) }) }
        runCatching { refreshEligible() }
    }

    suspend fun placeOrder(req: OrderRequest): OrderResult {
        // Platform is tagged only when a visitor id exists; otherwise the request is left
        // unchanged.
        val reqWithVisitor = Analytics.visitorIdForOrder()?.let {
            req.copy(analyticsVisitorId = it, analyticsPlatform = "android")
        } ?: req
        // With no stored access token the order is sent as-is, with no refresh attempt.
        if (tokens.access == null) return Api.createOrder(reqWithVisitor)
        return try { Api.createOrder(reqWithVisitor.copy(customerToken = tokens.access)) }
        catch (e: ApiException) {
            if (e.code != 401) throw e
            if (refreshSession()) try { return Api.createOrder(reqWithVisitor.copy(customerToken = tokens.access)) }
                catch (e2: ApiException) { if (e2.code != 401) throw e2 }
            // Reached when the refresh fails or the retried call is also rejected with 401; the
            // order is then placed with no access token rather than failing.
            Api.createOrder(reqWithVisitor.copy(customerToken = null))
        }
    }

    /** Bind this device to the signed-in account so push alerts reach this phone.
     *  Returns immediately — the registration runs in viewModelScope. */
    fun bindDevice(): Job = viewModelScope.launch {
        try {
            val t = push.token()
            // "noop-" tokens cannot receive pushes, so binding is skipped.
            if (!t.startsWith("noop-")) {
                authed("bind_device") {
                    put("platform", "android")
                    put("fcm_token", t)
                    put("app_version", BuildConfig.VERSION_NAME)
                }
            }
        } catch (_: Throwable) {
            // Failures to fetch the token or bind the device are ignored.
        }
    }

    /** Server-computed delivery quote for the current cart. Null when the phone is invalid or the cart is empty. */
    suspend fun requestQuote(phone: String, phone2: String): Quote? {
        val lines = cart.value
        // Accepts 11 digits starting 01 then 0, 1, 2 or 5, e.g. 01012345678; a rejected phone also
        // clears the stored quote.
        if (lines.isEmpty() || !Regex("^01[0125][0-9]{8}$").matches(phone)) { quote.value = null; return null }
        // The locally computed subtotal replaces the server's, e.g. 2 units at 50 plus 1 at 30
        // gives 130.
        val subtotal = lines.sumOf { it.eff(_deals.value) * it.qty }
        val q = Api.discountQuote(lines, phone, phone2, local.deviceId(), couponCode.value)
            .copy(forTotal = subtotal)
        quote.value = q
        return q
    }

    /** The device's stable identity. */
    suspend fun deviceId(): String = local.deviceId()

    // ===== stock alerts =====
    /// The user's stock alerts as (productId, status) pairs.
    suspend fun stockAlerts(): List<Pair<String, String>> {
        val r = authed("stock_alerts")
        // No alerts array yields an empty list; entries without product_id are dropped, and a
        // missing status becomes "".
        val arr = r["alerts"] as? JsonArray ?: return emptyList()
        return arr.mapNotNull { o ->
            val jo = o as? JsonObject ?: return@mapNotNull null
            (jo.s("product_id") ?: return@mapNotNull null) to (jo.s("status") ?: "")
        }
    }

    /// Subscribes to stock alerts for a product; this phone's push token is bound first.
    suspend fun subscribeStock(productId: String) {
        val t = push.token()
        if (t.startsWith("noop-")) throw ApiException("الإشعارات مش متاحة على الجهاز ده.")
        // Binding runs before subscribing so the account holds this token when the subscription
        // uses it.
        authed("bind_device") {
            put("platform", "android")
            put("fcm_token", t)
            put("app_version", BuildConfig.VERSION_NAME)
        }
        authed("subscribe_stock") {
            put("product_id", productId)
            put("fcm_token", t)
        }
    }

    suspend fun unsubscribeStock(productId: String) {
        authed("unsubscribe_stock") { put("product_id", productId) }
    }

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
        val body = buildJsonObject {
            extra()
            // Written after extra(), so it wins over any customer_token key that extra() set.
            put("customer_token", access)
        }
        return Api.reviewsCall(body)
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
                val body = buildJsonObject {
                    put("action", "eligible")
                    put("short_id", shortId)
                    put("review_token", proof)
                }
                val (code, o) = Api.reviewsCall(body)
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

    // Sends the review through the token path when the item carries a proof,
    // otherwise through the authenticated path.
    suspend fun submitReview(rv: RvItem, rating: Int, comment: String): String {
        // Shared so both paths send identical fields.
        val body: JsonObjectBuilder.() -> Unit = {
            put("order_short_id", rv.shortId)
            put("product_id", rv.productId)
            put("rating", rating)
            put("comment", comment)
        }
        val j: JsonObject = if (rv.proof != null) {
            val (c, o) = Api.reviewsCall(buildJsonObject { body(); put("review_token", rv.proof) })
            // A non-2xx status, a missing body or an "ok" that is not true all count as failure
            // and throw with the status code.
            if (c !in 200..299 || o == null || o.b("ok") != true) throw ApiException(errOf(o), c)
            o
        } else reviewAuthed(body)
        // Falls back to "pending" when the reply has no review object or status.
        val st = (j["review"] as? JsonObject)?.s("status") ?: "pending"
        // An eligibility refresh failure is swallowed so an accepted review still returns its
        // status.
        runCatching { refreshEligible() }
        // Dropping the id from askedSum first lets queueSummary request this product's summary
        // again.
        askedSum.remove(rv.productId); queueSummary(rv.productId)
        return st
    }

    fun orderPlaced(r: OrderResult, phone: String = "") {
        _lastOrder.value = r; quote.value = null
        // Keep the review proof for this order when both token and id are present.
        if (!r.reviewToken.isNullOrBlank() && !r.shortId.isNullOrBlank())
            tokens.saveProof(r.shortId, r.reviewToken)
        // Refresh review eligibility in the background.
        viewModelScope.launch { runCatching { refreshEligible() } }
        // Fetch a referral code for this order only when a phone number was given.
        _referral.value = null
        if (phone.isNotBlank() && !r.shortId.isNullOrBlank())
            viewModelScope.launch { runCatching { _referral.value = Api.referralCodeFor(phone, r.shortId) } }
    }

    fun syncCart(name: String, phone: String, total: Double) = viewModelScope.launch {
        runCatching { Api.saveAbandonedCart(local.sessionId(), name, phone, cart.value, total) }
    }

    fun linkPhoneToToken(phone: String) = viewModelScope.launch { LinkPhoneToToken(this@AppViewModel, phone).run() }

    fun openTracking(shortId: String) = viewModelScope.launch {
        // Prefers the saved phone, else reuses the part after "|" of the last input, or "" when
        // absent.
        val phone = local.savedPhone() ?: lastTrackInput.value.substringAfter("|", "")
        lastTrackInput.value = "$shortId|$phone"
    }

    fun setShip(gov: String, city: String) {
        _shipSel.value = ShipSel(gov, city)
        viewModelScope.launch { runCatching { local.saveShipSel(gov, city) } }
    }

    fun setCartPhone(p: String) { _cartPhone.value = p }

    fun refreshDeals() {
        // Cancelling first keeps only one refresh loop running.
        dealJob?.cancel()
        dealJob = viewModelScope.launch {
            // A failed fetch keeps the previous deals and ends the loop.
            val list = runCatching { Api.liveDeals() }.getOrNull() ?: return@launch
            val now = System.currentTimeMillis()
            // A null endMs never expires.
            val active = list.filter { (it.endMs ?: Long.MAX_VALUE) > now }
            // With duplicate productIds, the last deal wins.
            _deals.value = active.associateBy { it.productId }
            // refresh again shortly after the soonest deal ends
            val soonest = active.mapNotNull { it.endMs }.minOrNull() ?: return@launch
            // Waits until 1.5 s past the soonest end, clamped to 2 s–1 h; a deal ending in 10 s
            // gives an 11.5 s wait.
            delay((soonest - now + 1500).coerceIn(2_000, 3_600_000))
            refreshDeals()
        }
    }

    fun loadVideos() = viewModelScope.launch {
        // Keeps the previous data while loading.
        _videos.value = Load(true, _videos.value.data)
        _videos.value = try {
            Load(data = Api.productVideos())
        } catch (e: Exception) {
            Load(error = e.message ?: "تعذر تحميل الفيديوهات.")
        }
    }

    fun recoverCart() = viewModelScope.launch {
        runCatching { Api.recoverAbandonedCart(local.sessionId()) }
    }

    fun saveTrack(v: String) = viewModelScope.launch { local.saveLastTrack(v) }
}
