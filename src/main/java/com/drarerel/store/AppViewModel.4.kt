package com.drarerel.store

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

class AppViewModel(app: Application) : AndroidViewModel(app) {
    private val local = LocalStore(app)

    private val _home = MutableStateFlow(Load<HomeData>(loading = true))
    fun refreshHome(): Job = viewModelScope.launch {
        _home.value = _home.value.copy(loading = true, error = null)
        try {
            // Inside coroutineScope, a failing child coroutine is rethrown here and caught below
            // instead of failing viewModelScope.
            val data = coroutineScope { fetchHome() }
            _home.value = Load(data = data)
        } catch (e: ApiException) {
            // The last loaded data is kept, so the screen shows it along with the error.
            _home.value = Load(data = _home.value.data, error = e.message)
        } catch (e: Exception) {
            _home.value = Load(data = _home.value.data, error = "حصلت مشكلة غير متوقعة.")
        }
    }

    // Remote contact links + delivery window, with safe defaults.
    private val _contact = MutableStateFlow(Contact("", ""))
    private val _delivery = MutableStateFlow(DeliveryCfg(1, 5, true))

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

    // Shipping rates are loaded once and then kept.
    private val _rates = MutableStateFlow(Load<List<ShippingRate>>())
    fun loadRates(): Job = viewModelScope.launch {
        // Only loaded data stops a reload. After an error data is null, so the next call tries
        // again.
        if (_rates.value.data != null) return@launch
        _rates.value = Load(loading = true)
        _rates.value = try { Load(data = Api.shippingRates()) }
        catch (e: Exception) { Load(error = e.message ?: "تعذر تحميل المحافظات.") }
    }

    fun addToCart(p: Product, qty: Int): Job = viewModelScope.launch { addToCartLine(p, qty) }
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

}
