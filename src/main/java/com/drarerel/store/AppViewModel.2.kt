package com.drarerel.store

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class AppViewModel(app: Application) : AndroidViewModel(app) {
    internal val local = LocalStore(app)
    internal val push: PushNotifier = FcmPushNotifier(app, StubPushNotifier(local))

    /**
     * Eagerly starts collecting at once, so the cart reads empty until local storage emits.
     */
    private val cart = local.cart.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /**
     * Starts as loading so the screen shows progress before the first refresh result.
     */
    private val _home = MutableStateFlow<Load<HomeData>>(Load(loading = true))
    private val home: StateFlow<Load<HomeData>> = _home.asStateFlow()
    private val _contact = MutableStateFlow(Contact())
    private val contact: StateFlow<Contact> = _contact.asStateFlow()
    private val _delivery = MutableStateFlow(DeliveryCfg())
    private val delivery: StateFlow<DeliveryCfg> = _delivery.asStateFlow()
    private val _rates = MutableStateFlow<Load<List<ShippingRate>>>(Load())
    private val rates: StateFlow<Load<List<ShippingRate>>> = _rates.asStateFlow()
    private val _lastOrder = MutableStateFlow<OrderResult?>(null)
    private val lastOrder: StateFlow<OrderResult?> = _lastOrder.asStateFlow()
    private val lastTrackInput = MutableStateFlow("")
    private val coupon = MutableStateFlow<Triple<String, Double, Double>?>(null)
    private val _deals = MutableStateFlow<Map<String, Deal>>(emptyMap())
    private val deals: StateFlow<Map<String, Deal>> = _deals.asStateFlow()

    // موقع الشحن — يُحمَّل من التخزين عند الإقلاع
    private val _shipSel = MutableStateFlow<ShipSel?>(null)
    private val shipSel: StateFlow<ShipSel?> = _shipSel.asStateFlow()
    // هاتف السلة — يُحمَّل بأولوية للهاتف المحفوظ ثم لآخر هاتف في التتبّع
    private val _cartPhone = MutableStateFlow("")
    private val cartPhone: StateFlow<String> = _cartPhone.asStateFlow()
    private val _referral = MutableStateFlow<ReferralInfo?>(null)
    private val referral: StateFlow<ReferralInfo?> = _referral.asStateFlow()
    private val _videos = MutableStateFlow(Load<List<VideoItem>>(loading = true))
    private val videos: StateFlow<Load<List<VideoItem>>> = _videos.asStateFlow()

    // الحساب
    private val tokens = SecureTokens(app)
    private val _profile = MutableStateFlow<Profile?>(null)
    private val profile: StateFlow<Profile?> = _profile.asStateFlow()
    /**
     * Seeded from whether an access token is stored at construction time.
     */
    private val _loggedIn = MutableStateFlow(tokens.access != null)
    private val loggedIn: StateFlow<Boolean> = _loggedIn.asStateFlow()

    // التقييمات — الملخص لكل منتج
    private val _summaries = MutableStateFlow<Map<String, RvSummary>>(emptyMap())
    private val summaries: StateFlow<Map<String, RvSummary>> = _summaries.asStateFlow()
    private val askedSum = mutableSetOf<String>()
    private val pendingSum = mutableSetOf<String>()

    private val _eligible = MutableStateFlow<List<RvItem>>(emptyList()) // للمراجعة
    private val eligible: StateFlow<List<RvItem>> = _eligible.asStateFlow()
    private val _reviewsOn = MutableStateFlow(true) // إظهار/إخفاء التقييمات
    private val reviewsOn: StateFlow<Boolean> = _reviewsOn.asStateFlow()

    private val _recent = MutableStateFlow<List<String>>(emptyList()) // آخر المنتجات المشاهَدة
    private val recent: StateFlow<List<String>> = _recent.asStateFlow()
    private val _favs = MutableStateFlow<List<String>>(emptyList()) // المفضّلة
    private val favs: StateFlow<List<String>> = _favs.asStateFlow()

    private val quote = MutableStateFlow<Quote?>(null)
    private val couponCode = MutableStateFlow("")
    private val _firstOrder = MutableStateFlow<FirstOrderCfg?>(null) // عرض أول طلب
    private val firstOrder: StateFlow<FirstOrderCfg?> = _firstOrder.asStateFlow()

    private val refreshLock = Mutex()
    internal val _promoMuted = MutableStateFlow(false)
    private val promoMuted: StateFlow<Boolean> = _promoMuted.asStateFlow()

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
    private val cartNotice: StateFlow<String?> = _cartNotice.asStateFlow()
}
