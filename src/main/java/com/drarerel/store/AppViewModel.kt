package com.drarerel.store

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlin.Triple
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Mutex

/**
 * Holds state shared by the app's screens. Coroutines launched in viewModelScope are cancelled
 * when this view model is cleared.
 */
class AppViewModel(app: Application) : AndroidViewModel(app) {
    private val local = LocalStore(app)
    val push = PushNotifier(app)

    /**
     * Eagerly starts collecting the stored cart as soon as the view model is created, so the cart
     * is current before any screen subscribes. Until the first emission, the value is an empty
     * list.
     */
    val cart: StateFlow<List<CartLine>> = local.flowCart().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /**
     * Home, rates and videos start as Loading, so screens show a loading state instead of empty
     * data until the first result arrives.
     */
    private val _home = MutableStateFlow<Load<HomeData>>(Load.Loading)
    val home: StateFlow<Load<HomeData>> = _home
    private val _contact = MutableStateFlow(Contact())
    val contact: StateFlow<Contact> = _contact
    private val _delivery = MutableStateFlow(DeliveryCfg())
    val delivery: StateFlow<DeliveryCfg> = _delivery
    private val _rates = MutableStateFlow<Load<List<ShippingRate>>>(Load.Loading)
    val rates: StateFlow<Load<List<ShippingRate>>> = _rates
    private val _lastOrder = MutableStateFlow<OrderResult?>(null)
    val lastOrder: StateFlow<OrderResult?> = _lastOrder
    /** آخر إدخال في حقل التتبّع. */
    private val lastTrackInput = MutableStateFlow("")
    // الكوبون مع قيمتين عدديتين مرتبطتين به
    private val coupon = MutableStateFlow(Triple("", 0.0, 0.0))
    private val _deals = MutableStateFlow<Map<String, Deal>>(emptyMap())
    val deals: StateFlow<Map<String, Deal>> = _deals
    private val _shipSel = MutableStateFlow(ShipSel("", "", 0.0))
    val shipSel: StateFlow<ShipSel> = _shipSel
    private val _cartPhone = MutableStateFlow("")
    val cartPhone: StateFlow<String> = _cartPhone
    private val _referral = MutableStateFlow(ReferralInfo())
    val referral: StateFlow<ReferralInfo> = _referral

    // ── الفيديوهات القصيرة ──────
    private val _videos = MutableStateFlow<Load<List<VideoItem>>>(Load.Loading)
    val videos: StateFlow<Load<List<VideoItem>>> = _videos

    // ── تسجيل الدخول ──
    private val tokens = SecureTokens(getApplication())
    /**
     * Profile and login state are read once from secure storage at construction. Later changes
     * there only show here if these flows are set again.
     */
    private val _profile = MutableStateFlow(tokens.readProfile())
    val profile: StateFlow<Profile> = _profile
    private val _loggedIn = MutableStateFlow(tokens.isLoggedIn())
    val loggedIn: StateFlow<Boolean> = _loggedIn

    // ── ملخّصات التقييم ──
    private val _summaries = MutableStateFlow<Map<String, RvSummary>>(emptyMap())
    val summaries: StateFlow<Map<String, RvSummary>> = _summaries
    private val askedSum = mutableSetOf<String>()   // طلبات ملخّص أُطلقت
    private val pendingSum = mutableSetOf<String>()
    private var dealJob: Job? = null
    private var sumJob: Job? = null
    private val _eligible = MutableStateFlow<List<RvItem>>(emptyList())
    val eligible: StateFlow<List<RvItem>> = _eligible
    // ── إعدادات نظام التقييم ──
    private val _reviewsOn = MutableStateFlow(true)
    val reviewsOn: StateFlow<Boolean> = _reviewsOn

    // ── سجلّ المشاهدة ──
    private val _recent = MutableStateFlow<List<String>>(emptyList())
    val recent: StateFlow<List<String>> = _recent
    // ── مفضلة المتجر ──
    private val _favs = MutableStateFlow<List<String>>(emptyList())
    val favs: StateFlow<List<String>> = _favs

    private val quote = MutableStateFlow(Quote(0.0, 0.0, true, "", 0.0))
    /** الكوبون الفعّال. */
    val couponCode = MutableStateFlow("")
    private val _firstOrder = MutableStateFlow(FirstOrderCfg())
    val firstOrder: StateFlow<FirstOrderCfg> = _firstOrder
    private val refreshLock = Mutex()
    /** هل هذا المستخدم مكتوم التذكير. */
    val _promoMuted = MutableStateFlow(false)
    val promoMuted: StateFlow<Boolean> = _promoMuted
    private val _cartNotice = MutableStateFlow("")
    val cartNotice: StateFlow<String> = _cartNotice
}
