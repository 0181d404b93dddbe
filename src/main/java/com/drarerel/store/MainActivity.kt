/*
 * Runs the store's single activity and its Compose root. MainActivity sets up analytics, the
 * cached remote config and the notification channel. It turns launch and new intents into a short
 * target string kept in observable state, and refreshes view-model data when the app returns from
 * the background. Root shows a configurable splash, then an optional update dialog, then a
 * Scaffold whose bottom tabs follow the remote feature flags and whose NavHost maps every route to
 * a screen. A target moves from readTarget into pendingTarget, then into Root's openTarget, is
 * routed once by a keyed effect, and is cleared through onOpened.
 */
package com.drarerel.store

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import coil.compose.SubcomposeAsyncImage
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /**
     * Obtained through viewModels(), so the same AppViewModel survives activity recreation and
     * Root gets that instance.
     */
    private val vm: AppViewModel by viewModels()

    // Holds the pending target until Root reports it opened via onOpened.
    private val pendingTarget = mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Analytics.init(this)

        // Remote config: load the last cached value
        runCatching { RemoteCfg.loadCache(this) }
        // Wrapped like the cache load, so a throw from either call does not stop onCreate from
        // reaching setContent.
        runCatching { ensureChannel(this) }   // create the notification channel

        // ── Deep links ───────────────────────────────────────────────────────
        intent?.let { i -> readTarget(i)?.let { pendingTarget.value = it } }

        // POST_NOTIFICATIONS (Android 13+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The permission result is ignored. The request is made only on API 33 and above,
            // where showing notifications needs a runtime grant.
            runCatching {
                registerForActivityResult(
                    ActivityResultContracts.RequestPermission()
                ) { }.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        setContent {
            DrarerelTheme {
                // Reading pendingTarget.value inside setContent makes Root recompose with the new
                // target whenever onNewIntent sets it or onOpened clears it.
                Root(
                    vm = vm,
                    openTarget = pendingTarget.value,
                    onOpened = { pendingTarget.value = null },
                )
            }
        }
    }

    /** Extract the target from an intent (notification extras or app link):
     *  "r:" review reminder, "t:<id>" short id, "c:" abandoned cart,
     *  "p:<id>" product. Returns null when nothing matches. */
    private fun readTarget(i: Intent): String? {
        // The checks run in a fixed priority order. For example, an intent with
        // kind=abandoned_cart and short_id=42 yields "t:42", because short_id is checked before
        // the cart kind. Blank ids are skipped and fall through to later checks.
        if (i.getStringExtra("kind") == "review_reminder") return "r:"
        i.getStringExtra("short_id")?.takeIf { it.isNotBlank() }?.let { return "t:$it" }
        if (i.getStringExtra("kind") == "abandoned_cart") return "c:"
        i.getStringExtra("product_id")?.takeIf { it.isNotBlank() }?.let { return "p:$it" }
        // A link counts only with the https scheme, the expected host and exactly two path
        // segments, the first being "product".
        i.data?.let { u ->
            if (u.scheme == "https" && u.host == "shop.example") {
                val seg = u.pathSegments
                if (seg.size == 2 && seg[0] == "product")
                    // The id must be exactly 36 hex digits or hyphens. A path like
                    // product/<id>/reviews has three segments and falls through to null.
                    seg[1].takeIf { it.matches(Regex("[0-9a-fA-F-]{36}")) }
                        ?.let { return "p:$it" }
            }
        }
        return null
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of the activity's intent return this one instead of the
        // launch intent.
        setIntent(intent)
        readTarget(intent)?.let { pendingTarget.value = it }
    }

    // Flag that tells the first start from a return from the background.
    private var started = false

    /**
     * started is false only on this instance's first onStart, so the refreshes below run on
     * returns from the background and not on the first launch. A recreated activity starts again
     * from false.
     */
    override fun onStart() {
        super.onStart()
        // Marks the start of the session.
        Analytics.sessionStart()
        if (started) {
            // Back from the background: registerLaunch, refresh the deals,
            // remote config and the eligibility check; errors are ignored.
            runCatching {
                // All four calls share one runCatching, so if an earlier one throws, the ones
                // after it are skipped.
                vm.registerLaunch()
                vm.refreshDeals()
                vm.refreshConfig()
                // The coroutine has its own runCatching because an exception thrown inside the
                // launched block is not caught by the outer one.
                vm.viewModelScope.launch { runCatching { vm.refreshEligible() } }
            }
        }
        started = true
    }
}
/**
 * Root takes the target as a parameter and reports consumption through onOpened instead of
 * clearing it, so the activity stays the owner of the pending state.
 */
@Composable
fun Root(vm: AppViewModel, openTarget: String? = null, onOpened: () -> Unit = {}) {
    // Splash يُعرض دائماً عند الفتح — المدة والنص والصورة من لوحة التحكم (Remote Config).
    // يختفي بعد splash.durationMs ثم يظهر المحتوى.
    var splash by rememberSaveable { mutableStateOf(true) }
    val cfg = RemoteCfg.current
    // The delay runs once when Root enters composition. Because splash is kept with
    // rememberSaveable, a recreated activity whose splash already ended does not show it again.
    LaunchedEffect(Unit) { delay(RemoteCfg.current.splash.durationMs.toLong()); splash = false }
    if (splash) {
        val s = cfg.splash
        Box(Modifier.fillMaxSize().background(s.bg), contentAlignment = Alignment.Center) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                // A remote logo shows a spinner while loading and falls back to the bundled logo
                // if loading fails. With no URL, the bundled logo is drawn directly.
                if (s.logoUrl != null) SubcomposeAsyncImage(
                    s.logoUrl,
                    "DRAREREL",
                    Modifier.width(240.dp),
                    loading = { CircularProgressIndicator(color = ink) },
                    error = { Image(painterResource(R.drawable.logo), "DRAREREL") },
                )
                else Image(painterResource(R.drawable.logo), "DRAREREL", Modifier.width(240.dp))
                // A blank tagline is not drawn at all.
                if (s.tagline.isNotBlank()) Text(s.tagline, Modifier.padding(top = 16.dp), color = ink, fontWeight = FontWeight.SemiBold)
            }
        }
        // Returning early keeps the dialog, the navigation controller and the Scaffold out of
        // composition until the splash ends.
        return
    }

    // تحديث جديد متاح — إشعار داخل التطبيق (مرة واحدة) مع زر فتح رابط التحميل وزر تخطي.
    val release = cfg.release
    val releaseCtx = LocalContext.current
    // The dialog needs a release newer than both the installed build and the last dismissed code.
    // For example, with build 10 and dismissed 12, release 12 stays hidden and release 13 shows.
    // Every button and outside dismissal passes release.versionCode to dismissRelease.
    if (release != null && release.versionCode > BuildConfig.VERSION_CODE &&
        release.versionCode > RemoteCfg.dismissed) {
        AlertDialog(
            onDismissRequest = { RemoteCfg.dismissRelease(releaseCtx, release.versionCode) },
            confirmButton = {
                TextButton(onClick = {
                    runCatching { releaseCtx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(release.apkUrl))) }
                    RemoteCfg.dismissRelease(releaseCtx, release.versionCode)
                }) { Text("تحديث") }
            },
            dismissButton = {
                TextButton(onClick = { RemoteCfg.dismissRelease(releaseCtx, release.versionCode) }) { Text("لاحقاً") }
            },
            title = { Text("تحديث جديد متاح" + (if (release.versionName.isNotBlank()) " (${release.versionName})" else "")) },
            text = { Text(release.changelog.ifBlank { "فيه نسخة جديدة من التطبيق." }) },
        )
    }

    val nav = rememberNavController()
    // تتبّع التنقلات كأحداث (صفحات/دخول صفحة منتج/شراء)
    DisposableEffect(nav) {
        // Each destination change records a page view. Product and checkout routes add their own
        // events, and the product id is read from the navigation arguments. Tracking failures are
        // swallowed.
        val l = NavController.OnDestinationChangedListener { _, dest, args ->
            runCatching {
                val r = dest.route
                Analytics.track("page_view", page = Analytics.pageFor(r))
                if (r == "product/{id}") Analytics.track("product_view", productId = args?.getString("id"))
                if (r == "checkout") Analytics.track("begin_checkout")
            }
        }
        nav.addOnDestinationChangedListener(l)
        // Removing the listener on dispose stops listeners from piling up if nav changes or Root
        // leaves composition.
        onDispose { nav.removeOnDestinationChangedListener(l) }
    }
    val cart by vm.cart.collectAsState()
    val f = cfg.features

    // التبويبات تتبع مفاتيح المزايا في لوحة التحكم (مغلقة = تختفي).
    val tabs = buildList {
        // Home and about are always present. The other tabs appear only when their feature flag is
        // on, and their order here sets the bar order.
        add(Tab("home", "الرئيسية"))
        if (f.videos) add(Tab("videos", "فيديو"))
        if (f.search) add(Tab("search", "بحث"))
        if (f.cart) add(Tab("cart", "السلة"))
        if (f.orderTracking) add(Tab("track", "تتبع"))
        add(Tab("about", "المزيد"))
    }

    // إشعار → افتح المنتج/تتبّع الطلب/التقييمات/السلة مباشرة
    LaunchedEffect(openTarget) {
        // The effect is keyed on openTarget, so each new non-null value is routed once. The null
        // set by onOpened reruns the effect, which then does nothing.
        if (openTarget != null) {
            when {
                openTarget == "r:" -> nav.navigate("reviews") { launchSingleTop = true }
                openTarget == "c:" -> nav.navigate("cart") { launchSingleTop = true }
                // For "t:ABC", the id ABC goes to openTracking before the track screen opens.
                openTarget.startsWith("t:") -> { vm.openTracking(openTarget.drop(2)); nav.navigate("track") { launchSingleTop = true } }
                else -> nav.navigate("product/" + openTarget.removePrefix("p:"))
            }
            // This runs only after a non-null payload has been routed. The effect runs again
            // whenever openTarget changes.
            onOpened()
        }
    }
    val backStack by nav.currentBackStackEntryAsState()
    val route = backStack?.destination?.route
    // The bar shows only on tab routes. Product, category, checkout and the other pushed screens
    // hide it.
    val showBar = route in tabs.map { it.route }

    Scaffold(
        bottomBar = {
            if (showBar) NavigationBar(containerColor = Color.White) {
                tabs.forEach { t ->
                    NavigationBarItem(
                        selected = route == t.route,
                        onClick = {
                            nav.navigate(t.route) {
                                // Popping to the start destination with saved state, then
                                // restoring it, keeps each tab's own back stack when switching
                                // tabs. launchSingleTop stops a repeated tap from stacking copies.
                                popUpTo(nav.graph.startDestinationId) { saveState = true }
                                launchSingleTop = true; restoreState = true
                            }
                        },
                        icon = {
                            val icon = when (t.route) {
                                "home" -> Icons.Default.Home
                                "videos" -> Icons.Default.Movie
                                "search" -> Icons.Default.Search
                                "cart" -> Icons.Default.ShoppingCart
                                "track" -> Icons.Default.Language
                                else -> Icons.Default.Info
                            }
                            if (t.route == "cart" && cart.isNotEmpty()) {
                                // The badge shows the total quantity, not the number of lines. For
                                // example, lines with qty 2 and 3 show 5.
                                BadgedBox(badge = {
                                    Badge { Text(cart.sumOf { it.qty }.toString(), fontWeight = FontWeight.Bold) }
                                }) {
                                    Icon(icon, contentDescription = t.label, modifier = Modifier.size(24.dp))
                                }
                            } else {
                                Icon(icon, contentDescription = t.label, modifier = Modifier.size(24.dp))
                            }
                        },
                        label = { Text(t.label, fontWeight = if (route == t.route) FontWeight.Bold else FontWeight.Normal) },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = orangeDeep, selectedTextColor = orangeDeep,
                            indicatorColor = orangeSoft,
                        ),
                    )
                }
            }
        },
        containerColor = bg,
    ) { pad ->
        val deals by vm.deals.collectAsState()
        val summaries by vm.summaries.collectAsState()
        // Deals, summaries, favourites and their actions are provided once here, so any screen
        // under the NavHost can read them without parameters.
        CompositionLocalProvider(
            LocalDeals provides deals,
            LocalSummaries provides summaries,
            LocalQueueSummary provides { vm.queueSummary(it) },
            LocalFavs provides vm.favs.collectAsState().value,
            LocalToggleFav provides { vm.toggleFav(it) },
        ) {
        NavHost(nav, startDestination = "home", modifier = Modifier.padding(pad)) {
            composable("home", content = homeDestination(vm, nav))
            composable("videos") { VideosComposable(vm, nav)(this, it) }
            composable("cart", content = cartDestination(vm, nav))
            composable("about") { AboutScreenComposable(vm, nav)(this, it) }
            // Search opens a product through NavigateToProductFromSearch and opens a category by
            // pushing category/<id>.
            composable("search") { SearchScreen(vm, NavigateToProductFromSearch(nav)) { nav.navigate("category/$it") } }
            composable("track") { TrackScreenComposable(vm)(this, it) }
            composable("reviews") { ReviewsComposable(vm, nav)(this, it) }
            composable(
                "product/{id}",
                arguments = listOf(navArgument("id") { type = NavType.StringType }),
            ) { entry ->
                val id = entry.arguments?.getString("id") ?: return@composable
                // This is reached only with a non-null id. Without one the destination returns
                // empty.
                DetailsScreen(vm, id, { nav.popBackStack() }, { nav.navigate("cart") }, { nav.navigate("product/$it") }, { nav.navigate("account") })
            }
            composable("category/{id}", arguments = listOf(navArgument("id") { type = NavType.StringType })) { entry ->
                val id = entry.arguments?.getString("id") ?: return@composable
                // The title comes from the loaded home categories. It falls back to the default
                // label when home data is not loaded or no category matches the id.
                val title = vm.home.collectAsState().value.data?.categories?.firstOrNull { it.id == id }?.title ?: "الأقسام"
                // remember(id) keeps the same loader instance for a given category. Pages are 24
                // items, so page 2 requests offset 48.
                val loader = remember(id) { val f: suspend (Int) -> List<Product> = { page -> Api.products(categoryId = id, offset = page * 24) }; f }
                ProductListScreen(title, { nav.popBackStack() }, { nav.navigate("product/$it") }, loader)
            }
            composable("checkout", content = checkoutDestination(vm, nav))
            composable("success", content = successDestination(vm, nav))
            composable("account") { AccountComposable(vm, nav)(this, it) }
            composable("invite") { InviteComposable(vm, nav)(this, it) }
            composable("favorites") { FavoritesComposable(vm, nav)(this, it) }
            composable("chat") { ChatRoute(vm, { nav.navigate("product/$it") }, { nav.popBackStack() }) }
        }
        }
    }
}
