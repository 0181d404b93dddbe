package com.drarerel.store

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    private val vm: AppViewModel by viewModels()

    // Holds the pending target until it is consumed via onConsumeProduct.
    private val pendingProduct = mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Analytics.init(this)

        // Remote config: cargar último valor cacheado
        runCatching { RemoteCfg.loadCache(this) }
        runCatching { ensureChannel(this) }   // crear el canal de notificaciones

        // ── Deep links ───────────────────────────────────────────────────────
        intent?.let { i -> readTarget(i)?.let { pendingProduct.value = it } }

        // POST_NOTIFICATIONS (Android 13+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            runCatching {
                // Registered in onCreate, before the activity starts; the result is ignored.
                registerForActivityResult(
                    ActivityResultContracts.RequestPermission()
                ) { }.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        setContent {
            DrarerelTheme {
                Root(
                    vm = vm,
                    pendingProduct = pendingProduct.value,
                    onConsumeProduct = { pendingProduct.value = null },
                )
            }
        }
    }

    /** Extract the target from an intent (notification extras or app link):
     *  "r:" review reminder, "t:<id>" short id, "c:" abandoned cart,
     *  "p:<id>" product. Returns null when nothing matches. */
    private fun readTarget(i: Intent): String? {
        // Order sets priority: review reminder, then short id, then abandoned cart, then product
        // id; blank ids fall through to the next check.
        if (i.getStringExtra("kind") == "review_reminder") return "r:"
        i.getStringExtra("short_id")?.takeIf { it.isNotBlank() }?.let { return "t:$it" }
        if (i.getStringExtra("kind") == "abandoned_cart") return "c:"
        i.getStringExtra("product_id")?.takeIf { it.isNotBlank() }?.let { return "p:$it" }
        i.data?.let { u ->
            if (u.scheme == "https" && u.host == "shop.example") {
                val seg = u.pathSegments
                // Only https links to shop.example with path /product/<id> match, and the id must
                // be exactly 36 hex digits or hyphens; anything else yields null.
                if (seg.size == 2 && seg[0] == "product")
                    seg[1].takeIf { it.matches(Regex("[0-9a-fA-F-]{36}")) }
                        ?.let { return "p:$it" }
            }
        }
        return null
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // A null target leaves any earlier pending one in place.
        readTarget(intent)?.let { pendingProduct.value = it }
    }

    // Flag para distinguir «primera apertura» de «volvemos del background».
    private var started = false

    override fun onStart() {
        super.onStart()
        // Marca el inicio de la sesión.
        Analytics.sessionStart()
        // started is false on the first onStart, so these refreshes run only on returning from
        // background.
        if (started) {
            // Vuelta del background: registerLaunch, refresca ofertas,
            // remote-config y la comprobación de elegibilidad; los errores
            // se ignoran.
            runCatching {
                // One runCatching wraps all three calls, so a throw in one skips the calls after
                // it.
                vm.registerLaunch()
                vm.refreshDeals()
                vm.refreshConfig()
                // The outer runCatching cannot catch failures inside the coroutine, hence the
                // inner one.
                vm.viewModelScope.launch { runCatching { vm.refreshEligible() } }
            }
        }
        started = true
    }
}
