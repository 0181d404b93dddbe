/*
 * Renders the cart, checkout, order-success and tracking screens, plus small reusable views for
 * shipping, trust notes and categories, all reading AppViewModel StateFlows. The cart and checkout
 * screens compute the same total, each line's eff(deals) price times its quantity. Both accept the
 * view model's quote only when its forTotal equals that total, so a quote stops counting as soon
 * as the cart changes. Most event handlers are separate callable classes, created or remembered
 * with the state holders they write. Row labels are either plain strings or composable lambdas
 * from ComposableSingletonsCartScreens, drawn through Label.
 */
package com.drarerel.store

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// ── Cart, checkout, success and tracking screens, plus the small shipping / trust / category views ──

/** Draws one of the label lambdas of ComposableSingletonsCartScreens inside a row. */
@Composable
private fun RowScope.Label(l: Function3<RowScope, Composer, Int, Unit>) {
    // Calls the stored composable lambda with the current composer and 0 as its change flags, so
    // its content is emitted inside this row's composition.
    l(this, currentComposer, 0)
}

/** Label on the start side, value on the end side. */
@Composable
private fun TotalRow(label: Function3<RowScope, Composer, Int, Unit>, value: String, color: Color = ink) {
    // The weighted spacer takes all free width, so the value sits at the end side whatever the
    // label's length.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Label(label)
        Spacer(Modifier.weight(1f))
        Text(value, color = color, fontWeight = FontWeight.Bold)
    }
}

/**
 * Plain-string variant, drawn small and muted. It is used where no shared label lambda exists,
 * such as the order date on the tracking screen.
 */
@Composable
private fun TotalRow(label: String, value: String, color: Color = ink) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = muted, fontSize = 12.sp)
        Spacer(Modifier.weight(1f))
        Text(value, color = color, fontWeight = FontWeight.Bold)
    }
}

/** Title bar of the tab screens (no back button). */
@Composable
private fun TabBar(title: String) {
    // The title bar sits on the violet background with white bold text. It has no back action,
    // unlike BackBar.
    Row(Modifier.fillMaxWidth().background(violet).padding(16.dp, 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
}

/** Read-only field that opens a menu of [items]; the handlers come from the Dropdown* classes. */
@Suppress("UNCHECKED_CAST")
@Composable
private fun <T> Picker(
    label: String,
    value: T?,
    items: List<T>,
    text: (T) -> String,
    onSelect: (T) -> Unit,
    isError: Boolean = false,
) {
    // open is local to each Picker, so several pickers on one screen open independently. The field
    // is read-only and shows text(value), or an empty string while value is null. Items reach
    // DropdownItemText and DropdownItemClick as untyped values, and the lambdas given to them cast
    // back to T unchecked.
    val open = remember { mutableStateOf(false) }
    Box(Modifier.fillMaxWidth()) {
        OutlinedTextField(
            value = value?.let(text) ?: "",
            onValueChange = {},
            readOnly = true,
            label = { Text(label) },
            trailingIcon = { Icon(Icons.Default.ArrowDropDown, null) },
            isError = isError,
            modifier = Modifier.fillMaxWidth(),
        )
        // The text field takes the taps itself, so a transparent layer on top opens the menu.
        Box(Modifier.matchParentSize().clickable(onClick = ToggleOpenAction(open)))
        // A tap outside or a back press closes the menu through onDismissRequest. An item tap goes
        // through DropdownItemClick, which receives the item, the select callback and open.
        DropdownMenu(expanded = open.value, onDismissRequest = { open.value = false }) {
            items.forEach { item ->
                DropdownMenuItem(
                    text = { DropdownItemText({ x -> text(x as T) }, item)() },
                    onClick = DropdownItemClick({ x -> onSelect(x as T) }, item, open),
                )
            }
        }
    }
}

// ── Cart ──

@Composable
fun CartScreen(vm: AppViewModel, onCheckout: () -> Unit, onProduct: (String) -> Unit) {
    // Reads the cart, deals, quote, coupon text, first-order info, notice and cart phone from the
    // view model. phone stays a State object instead of a delegate because it is handed on to
    // checkPhoneAndRequestQuote.
    val cart by vm.cart.collectAsState()
    val deals by vm.deals.collectAsState()
    val quote by vm.quote.collectAsState()
    val coupon by vm.couponCode.collectAsState()
    val firstOrder by vm.firstOrder.collectAsState()
    val notice by vm.cartNotice.collectAsState()
    val phone = vm.cartPhone.collectAsState()
    val msg = remember { mutableStateOf<String?>(null) }
    val checking = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // checkout is remembered per vm and onCheckout. A new onCheckout lambda from the caller
    // creates a new CartScreenCheckoutAction.
    val checkout = remember(vm, onCheckout) { CartScreenCheckoutAction(vm, onCheckout) }
    // Server re-check of prices and stock once per opening of the cart.
    LaunchedEffect(Unit) { vm.syncCart() }

    Column(Modifier.fillMaxSize().background(bg)) {
        TabBar("السلة")
        // An empty cart returns early from the Column, so the totals, the discount check and the
        // checkout button are never drawn.
        if (cart.isEmpty()) {
            Empty("🛒", "السلة فاضية. ضيف منتجات وارجع هنا.")
            return@Column
        }
        // units counts pieces, not lines: two lines with quantities 2 and 3 give 5. total uses
        // each line's deal-adjusted price, so eff 150 × 2 plus eff 80 × 1 gives 380.
        val units = cart.sumOf { it.qty }
        val total = cart.sumOf { it.eff(deals) * it.qty }
        // The quote counts only while it was computed for this same total.
        val discount = quote?.takeIf { it.forTotal == total }?.discount ?: 0.0
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The notice bar shows only while cartNotice holds text, and it is dismissed through
            // the view model, not through local state.
            notice?.let { n ->
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(amber.copy(alpha = 0.25f)).padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(n, color = ink, fontSize = 13.sp, modifier = Modifier.weight(1f))
                    TextButton(onClick = { vm.dismissCartNotice() }) { Text("تمام") }
                }
            }
            cart.forEach { line ->
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Color.White).padding(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    AsyncImage(
                        model = line.image, contentDescription = line.name,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.size(72.dp).clip(RoundedCornerShape(10.dp)).background(Color(0xFFE3EEFC))
                    )
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text(
                            line.name, fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.clickable { onProduct(line.productId) }
                        )
                        Text(money(line.eff(deals)), color = violet, fontWeight = FontWeight.ExtraBold)
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // A quantity of 0 removes the line; setQty caps it at 20.
                            QtyStepper(line.qty, 20) { vm.setQty(line.productId, it) }
                            Spacer(Modifier.weight(1f))
                            // Delete is setQty with 0, the same view model call the stepper uses.
                            TextButton(onClick = { vm.setQty(line.productId, 0) }) { Text("حذف", color = danger) }
                        }
                    }
                }
            }
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Color.White).padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // The discount rows appear only when the quote matched the current total and its
                // discount is positive. The after-discount row shows total minus discount.
                TotalRow(ComposableSingletonsCartScreens.itemCountLabel, units.toString())
                TotalRow(ComposableSingletonsCartScreens.totalLabel, money(total))
                if (discount > 0) {
                    TotalRow(sourceLabel(quote?.source), "- " + money(discount), success)
                    TotalRow(ComposableSingletonsCartScreens.afterDiscountLabel, money(total - discount), violet)
                }
            }
            // Phone-based discount check (first order, referral, coupon).
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Color.White).padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The first-order banner shows only when bannerText returns a value.
                firstOrder?.bannerText()?.let { Text("🎁 $it", color = ink, fontSize = 13.sp) }
                OutlinedTextField(
                    value = phone.value,
                    onValueChange = { vm.setCartPhone(it) },
                    label = { Text("رقم الموبايل") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    modifier = Modifier.fillMaxWidth()
                )
                // Coupon or a friend's invite code, sent with the quote as coupon_code.
                OutlinedTextField(
                    value = coupon,
                    onValueChange = { vm.couponCode.value = it },
                    label = { Text("كوبون أو كود صديق (اختياري)") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                // checking is set before the launch so the button disables at once.
                // checkPhoneAndRequestQuote receives the phone State holder, the message holder
                // and checking itself, and builds the coroutine body from them.
                OutlinedButton(
                    onClick = {
                        checking.value = true
                        scope.launch(block = checkPhoneAndRequestQuote(vm, phone, msg, checking))
                    },
                    enabled = !checking.value,
                    modifier = Modifier.fillMaxWidth()
                ) { Text(if (checking.value) "جاري التحقق..." else "اتحقق من الخصم") }
                msg.value?.let { Text(it, color = danger, fontSize = 13.sp) }
                // quoteNote receives the quote only while it still matches the total, otherwise
                // null, together with the coupon text and first-order info. A non-null result is a
                // text and a flag that picks the success or danger colour.
                quoteNote(quote?.takeIf { it.forTotal == total }, coupon, firstOrder)?.let { (text, ok) ->
                    Text(text, color = if (ok) success else danger, fontSize = 13.sp)
                }
            }
        }
        // The abandoned-cart sync runs only for a valid normalized phone. The name falls back from
        // the profile name, to the saved checkout name, to an empty string. The label shows total
        // minus the matched discount, so 380 with a 50 discount shows 330.
        Button(
            onClick = {
                // Abandoned-cart save when a valid phone is known, with the signed-in or saved name.
                val p = normalizeDigits(phone.value).trim()
                if (isValidEgPhone(p)) vm.syncCart(vm.profile.value?.name ?: vm.savedCheckout()?.s("name") ?: "", p, total)
                checkout()
            },
            modifier = Modifier.fillMaxWidth().padding(16.dp).height(50.dp),
            shape = RoundedCornerShape(12.dp)
        ) { Text("إتمام الطلب • ${money(total - discount)}", fontWeight = FontWeight.Bold) }
    }
}

// ── Checkout ──

@Composable
fun CheckoutScreen(vm: AppViewModel, onBack: () -> Unit, onDone: () -> Unit) {
    // The saved form (if any) is read once, on first composition.
    val saved = remember { vm.savedCheckout() }
    // Every form field is remembered once from the saved checkout form and never re-read from it.
    // The governorate and city start as null and are restored by the effect below once the rates
    // arrive. showErrors stays false until the submit handler sets it, so no field is marked red
    // before the first submit attempt.
    val name = remember { mutableStateOf(saved?.s("name") ?: "") }
    // A blank or missing saved phone1 falls back to the phone typed on the cart screen at the
    // moment this screen is first composed.
    val phone1 = remember { mutableStateOf(saved?.s("phone1")?.takeIf { it.isNotBlank() } ?: vm.cartPhone.value) }
    val phone2 = remember { mutableStateOf(saved?.s("phone2") ?: "") }
    val gov = remember { mutableStateOf<ShippingRate?>(null) }
    val city = remember { mutableStateOf<City?>(null) }
    val address = remember { mutableStateOf(saved?.s("address") ?: "") }
    val note = remember { mutableStateOf("") }
    // keepSaved starts on when a saved form exists. hasSaved controls whether the clear button is
    // shown.
    val keepSaved = remember { mutableStateOf(saved != null) }
    val hasSaved = remember { mutableStateOf(saved != null) }
    val showErrors = remember { mutableStateOf(false) }
    val submitting = remember { mutableStateOf(false) }
    val snack = remember { SnackbarHostState() }
    // Submit navigates (onDone) after the order request returns, so its coroutines stay on Main.
    val scope = rememberCoroutineScope { Dispatchers.Main }

    val cartState = vm.cart.collectAsState()
    val quoteState = vm.quote.collectAsState()
    val profileState = vm.profile.collectAsState()
    val deals by vm.deals.collectAsState()
    val rates by vm.rates.collectAsState()

    // loadRates is requested each time this screen enters composition.
    LaunchedEffect(Unit) { vm.loadRates() }
    // Saved governorate / city ids are matched once the rates are loaded.
    LaunchedEffect(rates.data) {
        // The effect waits for rates.data and restores the saved ids only while no governorate has
        // been picked yet. If the saved governorate id is missing from the list, nothing is
        // restored. The city is looked up only among that governorate's cities, so an unmatched
        // city id leaves city null.
        val list = rates.data ?: return@LaunchedEffect
        if (saved == null || gov.value != null) return@LaunchedEffect
        val g = list.firstOrNull { it.idStr == saved.s("gov") } ?: return@LaunchedEffect
        gov.value = g
        city.value = g.cities.firstOrNull { it.idStr == saved.s("city") }
    }

    // Both handlers are built once. CheckoutGovSelected receives city along with gov, and
    // CheckoutCitySelected receives gov and vm as well as city.
    val onGov = remember { CheckoutGovSelected(gov, city) }
    val onCity = remember { CheckoutCitySelected(city, gov, vm) }

    // shipping stays null until a governorate is chosen. The delivery row then shows a prompt
    // instead of a price, and CheckoutLabel receives null.
    val total = cartState.value.sumOf { it.eff(deals) * it.qty }
    val shipping = gov.value?.price
    val q = quoteState.value
    val discount = if (q != null && q.forTotal == total) q.discount else 0.0

    Scaffold(
        topBar = { BackBar("إتمام الطلب", onBack) },
        snackbarHost = { SnackbarHost(snack) },
        containerColor = bg
    ) { pad ->
        Column(
            Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            OutlinedTextField(
                value = name.value, onValueChange = remember { CheckoutNameChanged(name) },
                label = { Text("الاسم") }, singleLine = true,
                isError = showErrors.value && name.value.isBlank(),
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = phone1.value, onValueChange = remember { CheckoutPhone1Changed(phone1) },
                label = { Text("رقم الموبايل") }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                isError = showErrors.value && !isValidEgPhone(normalizeDigits(phone1.value).trim()),
                modifier = Modifier.fillMaxWidth()
            )
            // Receives the same normalized phone as the field's isError check, plus showErrors.
            CheckoutPhone1Error(normalizeDigits(phone1.value).trim(), showErrors)
            OutlinedTextField(
                value = phone2.value, onValueChange = remember { CheckoutPhone2Changed(phone2) },
                label = { Text("رقم موبايل تاني (اختياري)") }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                modifier = Modifier.fillMaxWidth()
            )
            val list = rates.data
            when {
                list != null -> {
                    // Picker errors show only after showErrors is set. The city list stays empty
                    // until a governorate is chosen.
                    Picker("المحافظة", gov.value, list, CheckoutGovName, onGov, showErrors.value && gov.value == null)
                    Picker("المدينة / المنطقة", city.value, gov.value?.cities ?: emptyList(), CheckoutCityName, onCity,
                        showErrors.value && city.value == null)
                }
                // Retry is a remembered CheckoutLoadRates, so it reloads the rates through the
                // same view model call as the entry effect.
                rates.error != null -> ErrorRetry(rates.error ?: "", remember { CheckoutLoadRates(vm) })
                else -> Loading()
            }
            OutlinedTextField(
                value = address.value, onValueChange = remember { CheckoutAddressChanged(address) },
                label = { Text("العنوان بالتفصيل") },
                isError = showErrors.value && address.value.isBlank(),
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = note.value, onValueChange = remember { CheckoutNoteChanged(note) },
                label = { Text("ملاحظات (اختياري)") },
                modifier = Modifier.fillMaxWidth()
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The switch and its label both toggle keepSaved. The label does it through
                // ToggleKeepSaved, so the whole text is a tap target.
                Switch(checked = keepSaved.value, onCheckedChange = remember { KeepSavedChanged(keepSaved) })
                Spacer(Modifier.width(8.dp))
                Text(
                    "احفظ بياناتي للطلب الجاي",
                    modifier = Modifier.weight(1f).clickable(onClick = remember { ToggleKeepSaved(keepSaved) })
                )
            }
            // Shown only while hasSaved is true. ClearCheckoutAction gets both flags, the Main
            // scope and the snackbar host.
            if (hasSaved.value) {
                TextButton(onClick = ClearCheckoutAction(vm, scope, keepSaved, hasSaved, snack)) {
                    Text("امسح البيانات المحفوظة", color = danger)
                }
            }
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Color.White).padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                TotalRow(ComposableSingletonsCartScreens.totalLabel, money(total))
                if (discount > 0) {
                    TotalRow(sourceLabel(q?.source), "- " + money(discount), success)
                    TotalRow(ComposableSingletonsCartScreens.afterDiscountLabel, money(total - discount))
                }
                TotalRow(ComposableSingletonsCartScreens.deliveryLabel, shipping?.let { money(it) } ?: "اختار المحافظة")
            }
            // Built on every composition: phone1 / phone2 are the phone values of this composition.
            Button(
                onClick = CheckoutSubmit(
                    phone1 = normalizeDigits(phone1.value).trim(),
                    phone2 = normalizeDigits(phone2.value).trim(),
                    scope = scope,
                    submitting = submitting,
                    name = name,
                    gov = gov,
                    city = city,
                    address = address,
                    cart = cartState,
                    showErrors = showErrors,
                    snack = snack,
                    vm = vm,
                    onDone = onDone,
                    note = note,
                    quote = quoteState,
                    total = total,
                    keepSaved = keepSaved,
                    profile = profileState,
                ),
                modifier = Modifier.fillMaxWidth().height(50.dp),
                shape = RoundedCornerShape(12.dp)
            ) {
                // While submitting is true, the price label is replaced by the submitting label.
                if (submitting.value) CheckoutSubmitLabel(submitting) else CheckoutLabel(total, discount, shipping)
            }
            Text("الدفع عند الاستلام", color = muted, fontSize = 12.sp, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
        }
    }
}

// ── Success ──

@Composable
fun SuccessScreen(vm: AppViewModel, onTrack: () -> Unit, onHome: () -> Unit) {
    // Shows the last placed order and, when available, the customer's referral code. With no order
    // it shows an empty state and returns before any layout is built.
    val order by vm.lastOrder.collectAsState()
    val referral by vm.referral.collectAsState()
    val o = order
    if (o == null) {
        Empty("📦", "مفيش طلب لسه.")
        return
    }
    Column(
        Modifier.fillMaxSize().background(bg).verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text("✅", fontSize = 56.sp)
        Text("تم استلام طلبك!", fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
        Text("رقم الطلب", color = muted)
        Text(o.shortId ?: "—", color = violet, fontSize = 32.sp, fontWeight = FontWeight.ExtraBold)
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Color.White).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            TotalRow(ComposableSingletonsCartScreens.deliveryLabel, money(o.shippingFee))
            // The discount row appears only for a positive discount, labelled by its source
            // through sourceLabel.
            if (o.discount > 0) TotalRow(sourceLabel(o.discountSource), "- " + money(o.discount), success)
            TotalRow(ComposableSingletonsCartScreens.totalLabel, money(o.total), violet)
        }
        Text("هنكلمك قريب عشان نأكد الطلب. الدفع عند الاستلام.", color = muted, textAlign = TextAlign.Center)
        val r = referral
        // The referral card needs a found, enabled referral with a non-blank code. isNullOrBlank
        // also smart-casts r.code to non-null for the Text below.
        if (r != null && r.found && r.enabled && !r.code.isNullOrBlank()) {
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Color(0xFFE6F6EC)).padding(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("ادعي صحابك 🎁", fontWeight = FontWeight.Bold)
                Text(r.code, color = violet, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                // This line formats with egp, while the other amounts here use money.
                r.friendValue?.let { Text("صاحبك ياخد خصم ${egp(it)} جنيه على أول طلب بالكود ده.", color = ink, fontSize = 13.sp, textAlign = TextAlign.Center) }
            }
        }
        Button(onClick = onTrack, modifier = Modifier.fillMaxWidth().height(48.dp), shape = RoundedCornerShape(12.dp)) {
            Text("تتبع الطلب", fontWeight = FontWeight.Bold)
        }
        OutlineChipButton("الرجوع للرئيسية", onHome, Modifier.fillMaxWidth())
    }
}

// ── Tracking ──

@Composable
fun TrackScreen(vm: AppViewModel) {
    // The order id and phone are local fields, prefilled from vm.lastTrackInput. A tap validates
    // the phone locally, and only a valid phone starts TrackOrderLoader, with loading shown and
    // earlier results cleared.
    val last by vm.lastTrackInput.collectAsState()
    val id = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val res = remember { mutableStateOf<TrackResult?>(null) }
    val err = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Prefilled from the last order or a tracking notification ("shortId|phone").
    LaunchedEffect(last) {
        if (last.isNotBlank()) {
            // "ABC|01xxxxxxxxx" gives id ABC and phone 01xxxxxxxxx. Without a pipe,
            // substringBefore returns the whole string as the id and substringAfter returns the ""
            // default.
            id.value = last.substringBefore("|")
            phone.value = last.substringAfter("|", "")
        }
    }

    Column(Modifier.fillMaxSize().background(bg)) {
        TabBar("تتبع الطلب")
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            OutlinedTextField(
                value = id.value, onValueChange = { id.value = it },
                label = { Text("رقم الطلب") }, singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = phone.value, onValueChange = { phone.value = it },
                label = { Text("رقم الموبايل") }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                modifier = Modifier.fillMaxWidth()
            )
            Button(
                onClick = {
                    val p = normalizeDigits(phone.value).trim()
                    if (!isValidEgPhone(p)) {
                        // An invalid phone shows the format hint and clears any earlier result
                        // without calling the server.
                        err.value = "اكتب رقم موبايل صحيح (01xxxxxxxxx)"
                        res.value = null
                    } else {
                        loading.value = true
                        err.value = null
                        res.value = null
                        // The loader gets the normalized phone as a fixed value and the id as its
                        // state holder, along with the holders it fills in.
                        val loader = TrackOrderLoader(p, id, res, err, loading)
                        scope.launch {
                            loader.load()
                            // Only a found order is saved, in the same "id|phone" form the prefill
                            // effect above parses.
                            if (res.value?.found == true) vm.saveTrack("${id.value}|$p")
                        }
                    }
                },
                enabled = !loading.value,
                modifier = Modifier.fillMaxWidth().height(48.dp),
                shape = RoundedCornerShape(12.dp)
            ) { Text("تتبع", fontWeight = FontWeight.Bold) }
            if (loading.value) Loading()
            err.value?.let { Text(it, color = danger) }
            // A result with found false shows the no-match text instead of the details card.
            res.value?.let { r ->
                if (r.found) {
                    Column(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Color.White).padding(14.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        Text(r.statusLabel ?: "—", color = violet, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                        r.helpText?.let { Text(it, color = muted) }
                        TotalRow(ComposableSingletonsCartScreens.totalLabel, money(r.total))
                        TotalRow(ComposableSingletonsCartScreens.itemCountLabel, r.itemsCount.toString())
                        // The order date is a plain-string TotalRow showing the first ten
                        // characters of createdAt.
                        r.createdAt?.let { TotalRow("تاريخ الطلب", it.take(10)) }
                    }
                } else {
                    Text("مفيش طلب بالرقم ده والموبايل ده.", color = muted)
                }
            }
        }
    }
}

// ── Small views ──

/** Delivery governorate / city on the details screen; tapping opens the picker. */
@Composable
fun ShipCard(vm: AppViewModel) {
    // Shows the chosen delivery governorate, city and price from vm.shipSel, and opens a dialog to
    // change them.
    val sel by vm.shipSel.collectAsState()
    val rates by vm.rates.collectAsState()
    val open = remember { mutableStateOf(false) }
    // Keyed on open.value, so loadRates runs on first composition and again each time the dialog
    // opens or closes.
    LaunchedEffect(open.value) { vm.loadRates() }
    // The saved selection holds string ids that are matched against idStr. A governorate id
    // missing from the rates shows the prompt text instead.
    val rate = rates.data?.firstOrNull { it.idStr == sel?.govId }
    val chosenCity = rate?.cities?.firstOrNull { it.idStr == sel?.cityId }
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.White)
            .clickable { open.value = true }.padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("📍", fontSize = 20.sp)
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f)) {
            if (rate != null) {
                Text(rate.nameAr + (chosenCity?.let { " - ${it.name}" } ?: ""), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Text("التوصيل: ${money(rate.price)}", color = muted, fontSize = 12.sp)
            } else {
                Text("اختار محافظتك عشان نحسبلك التوصيل", fontSize = 14.sp)
            }
        }
        Text("تغيير", color = violet, fontWeight = FontWeight.Bold)
    }
    if (open.value) {
        // The dialog starts from the current choice; nothing is kept until confirm.
        val gov = remember { mutableStateOf(rate) }
        val city = remember { mutableStateOf(chosenCity) }
        val dismiss = remember { ShipCardDismiss(open) }
        AlertDialog(
            onDismissRequest = dismiss,
            title = { Text("مكان التوصيل") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    val list = rates.data
                    when {
                        list != null -> {
                            // ShipRateSelected receives city as well as gov, and CityChosen writes
                            // only city.
                            Picker("المحافظة", gov.value, list, ShipRateNameAr, remember { ShipRateSelected(gov, city) })
                            Picker("المدينة / المنطقة", city.value, gov.value?.cities ?: emptyList(), ShipCityName, remember { CityChosen(city) })
                            gov.value?.let { Text("سعر التوصيل: ${money(it.price)}", color = violet, fontWeight = FontWeight.Bold) }
                        }
                        // The retry handler is the same CheckoutLoadRates used on the checkout
                        // screen.
                        rates.error != null -> ErrorRetry(rates.error ?: "", remember { CheckoutLoadRates(vm) })
                        else -> Loading()
                    }
                }
            },
            confirmButton = { TextButton(onClick = ShipCardConfirm(vm, gov, city, open)) { Text("تأكيد") } },
            dismissButton = { TextButton(onClick = dismiss) { Label(ComposableSingletonsCartScreens.cancelLabel) } }
        )
    }
}

/** Three small trust notes. */
@Composable
fun TrustStrip(modifier: Modifier = Modifier) {
    // Each note gets an equal third of the width through weight(1f) and is cut to one line with an
    // ellipsis.
    Row(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        listOf("💵 الدفع عند الاستلام", "🔄 استبدال واسترجاع", "🚚 شحن لكل المحافظات").forEach { t ->
            Text(
                t, color = ink, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f).clip(RoundedCornerShape(10.dp)).background(Color.White)
                    .padding(horizontal = 4.dp, vertical = 8.dp)
            )
        }
    }
}

/** Round category image (or its first letter) with the title under it. */
@Composable
fun CategoryChip(category: Category, onClick: () -> Unit) {
    // Fixed 76dp column holding a 64dp circle. Without an image, the circle shows take(1) of the
    // title, which is empty for an empty title.
    Column(
        Modifier.width(76.dp).clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            Modifier.size(64.dp).clip(CircleShape).background(Color(0xFFE3EEFC)),
            contentAlignment = Alignment.Center
        ) {
            val img = category.img
            if (img != null) {
                AsyncImage(
                    model = img, contentDescription = category.title,
                    contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize()
                )
            } else {
                Text(category.title.take(1), color = violet, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            }
        }
        Spacer(Modifier.height(4.dp))
        Text(
            category.title, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center
        )
    }
}
