/*
 * Builds the More tab, the account screen and the invite screen in Jetpack Compose, with each
 * screen reading AppViewModel StateFlows through collectAsState. The More tab shows navigation
 * rows and two settings switches. Its contact rows, each of which appears only when remote config
 * allows it, start implicit intents. The account screen shows a sign-in/register form or a profile
 * view, depending on vm.loggedIn. The profile view loads its own order history through a
 * LaunchedEffect that a reload counter restarts. The invite screen fetches referral data only
 * while signed in and decodes it into ReferralInfo. Any load failure is turned into text by
 * errMsg.
 */
package com.drarerel.store

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** The error text shown to the customer: the exception's message, else a generic one. */
fun errMsg(e: Exception): String = e.message?.takeIf { it.isNotBlank() } ?: "حصلت مشكلة. حاول تاني."

// ── More tab ──

@Composable
fun AboutScreen(vm: AppViewModel, onAccount: () -> Unit, onInvite: () -> Unit, onFavorites: () -> Unit) {
    // Remote config decides which rows appear: the invite row needs features.referral, and each
    // contact row needs its show flag plus a non-blank value. The toast is remembered per Context
    // and handed to setPromoEnabled with every toggle of the promo switch.
    val ctx = LocalContext.current
    val promoMuted by vm.promoMuted.collectAsState()
    val contact by vm.contact.collectAsState()
    val rc = RemoteCfg.current
    val toast = remember(ctx) { PromoSettingFailedToast(ctx) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Row(
            Modifier.fillMaxWidth().background(violet).padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Wordmark()
            Spacer(Modifier.width(12.dp))
            Text("المزيد", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }

        MoreCard {
            MoreRow("👤", "حسابي", onAccount)
            if (rc.features.referral) MoreRow("🎁", "ادعي صحابك", onInvite)
            MoreRow("♥", "المفضلة", onFavorites)
        }

        SectionTitle("الإعدادات")
        MoreCard {
            // This switch reads Analytics.enabled directly instead of a collected flow, and
            // AnalyticsSwitchChanged passes each toggle unchanged to Analytics.setEnabled.
            SwitchRow(
                "إحصائيات الاستخدام", "بتساعدنا نحسّن التطبيق. مفيش بيانات شخصية.",
                Analytics.enabled, AnalyticsSwitchChanged
            )
            // The switch shows the inverse of promoMuted, so muted true means the switch is off. A
            // toggle passes the new enabled value, not the muted value, to the view model.
            SwitchRow(
                "إشعارات العروض", "عروض وخصومات جديدة.",
                !promoMuted
            ) { enabled -> vm.setPromoEnabled(enabled, toast) }
        }

        // The wa and fb values come from remote config first and fall back to the view model's
        // contact when the remote value is null. phone has no fallback, so a null or blank remote
        // phone hides the call row.
        val c = rc.contact
        val wa = c.whatsapp ?: contact.whatsapp
        val phone = c.phone
        val fb = c.facebook ?: contact.facebook
        SectionTitle("تواصل معانا")
        MoreCard {
            // Each startActivity is wrapped in runCatching. Any exception it throws, such as
            // ActivityNotFoundException when no app handles the intent, is swallowed, and the tap
            // then does nothing.
            if (c.showWhatsapp && wa.isNotBlank()) MoreRow("💬", "كلمنا واتساب") {
                runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(whatsappUrl(wa, "السلام عليكم")))) }
            }
            // isNullOrBlank also smart-casts phone to non-null, so it can be passed to dialUri.
            if (c.showPhone && !phone.isNullOrBlank()) MoreRow("📞", "اتصل بينا") {
                runCatching { ctx.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse(dialUri(phone)))) }
            }
            // fb goes to Uri.parse unchanged, with no URL-building helper as the other two rows
            // use.
            if (c.showFacebook && fb.isNotBlank()) MoreRow("📘", "صفحتنا على فيسبوك") {
                runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(fb))) }
            }
        }

        // VERSION_NAME is the version name from this module's generated BuildConfig.
        Text(
            "الإصدار ${BuildConfig.VERSION_NAME}",
            color = muted, fontSize = 12.sp, textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().padding(24.dp)
        )
    }
}

/**
 * White rounded card with a 16dp side margin and an 8dp vertical margin. The caller's ColumnScope
 * content becomes the card body, so rows passed in stack vertically.
 */
@Composable
private fun MoreCard(content: @Composable ColumnScope.() -> Unit) {
    Card(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        content = content
    )
}

/**
 * The whole row is the tap target because clickable comes before padding. The title's weight(1f)
 * takes the free width, which pushes the chevron to the end side.
 */
@Composable
private fun MoreRow(emoji: String, title: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(16.dp, 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(emoji, fontSize = 20.sp)
        Spacer(Modifier.width(12.dp))
        Text(title, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
        Text("‹", color = muted, fontSize = 20.sp)
    }
}

/**
 * The text column takes all free width so the switch stays at the end. The switch keeps no state
 * of its own: it shows only checked and reports each change through onChange.
 */
@Composable
private fun SwitchRow(title: String, sub: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(16.dp, 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(sub, color = muted, fontSize = 12.sp)
        }
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

// ── Account ──

@Composable
fun AccountScreen(vm: AppViewModel, onBack: () -> Unit, onInvite: () -> Unit) {
    // The profile is loaded whenever loggedIn becomes true, including the first composition while
    // signed in. runCatching swallows a failed load, so this screen reports no error for it.
    val loggedIn by vm.loggedIn.collectAsState()
    LaunchedEffect(loggedIn) { if (loggedIn) runCatching { vm.loadProfile() } }
    Column(Modifier.fillMaxSize()) {
        BackBar("حسابي", onBack)
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Signing in flips loggedIn, which swaps this branch to the profile view and also
            // relaunches the effect above.
            if (loggedIn) AccountProfile(vm, onInvite) else AuthForm(vm)
        }
    }
}

/**
 * A single form serves both sign-in and registration. The chips switch the register flag and clear
 * any error, and the name field and marketing checkbox appear only while registering. Every field
 * is remembered at this level, not inside the conditional branches, so typed values survive
 * switching between the two modes.
 */
@Composable
private fun AuthForm(vm: AppViewModel) {
    val scope = rememberCoroutineScope()
    val register = remember { mutableStateOf(false) }
    val name = remember { mutableStateOf("") }
    // phone is a delegated var, while the other fields stay MutableState holders. authViewSubmit
    // receives those holders so it can write err and busy back, but it receives phone only as a
    // normalized string.
    var phone by remember { mutableStateOf("") }
    val pass = remember { mutableStateOf("") }
    val marketing = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }

    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        FilterChip(
            selected = !register.value, onClick = { register.value = false; err.value = null },
            label = { Text("تسجيل الدخول") }
        )
        FilterChip(
            selected = register.value, onClick = { register.value = true; err.value = null },
            label = { Text("حساب جديد") }
        )
    }
    if (register.value) {
        OutlinedTextField(
            value = name.value, onValueChange = { name.value = it },
            modifier = Modifier.fillMaxWidth(), label = { Text("الاسم") }, singleLine = true
        )
    }
    OutlinedTextField(
        value = phone, onValueChange = { phone = it },
        modifier = Modifier.fillMaxWidth(), label = { Text("رقم الموبايل") }, singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone)
    )
    OutlinedTextField(
        value = pass.value, onValueChange = { pass.value = it },
        modifier = Modifier.fillMaxWidth(), label = { Text("كلمة السر") }, singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
    )
    if (register.value) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = marketing.value, onCheckedChange = { marketing.value = it })
            Text("ابعتولي العروض والخصومات", fontSize = 13.sp)
        }
    }
    err.value?.let { Text(it, color = danger, fontSize = 13.sp) }
    // busy is set and the old error cleared before the launch, so the button disables at once and
    // a second tap can't start another request until busy is cleared. The phone is passed through
    // normalizeDigits and trimmed before authViewSubmit sees it.
    Button(
        onClick = {
            busy.value = true
            err.value = null
            scope.launch { authViewSubmit(vm, normalizeDigits(phone).trim(), register, name, pass, marketing, err, busy) }
        },
        enabled = !busy.value,
        modifier = Modifier.fillMaxWidth().height(50.dp),
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(containerColor = violet)
    ) {
        // busy takes priority over the mode, so the waiting text replaces both the register label
        // and the sign-in label while a request runs.
        Text(
            when {
                busy.value -> "لحظة..."
                register.value -> "إنشاء الحساب"
                else -> "دخول"
            },
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * name, address and marketing are remembered with the profile as key. Whenever vm.profile emits a
 * different object, these fields reset to its values and any unsaved edits are dropped. busy, msg
 * and confirmDelete have no key, so they survive a profile refresh. The save click and the field
 * setters are remembered callable objects, keyed by the state holders they write, so recomposition
 * reuses them.
 */
@Composable
private fun AccountProfile(vm: AppViewModel, onInvite: () -> Unit) {
    val profile by vm.profile.collectAsState()
    val scope = rememberCoroutineScope()
    val p = profile
    val name = remember(p) { mutableStateOf(p?.name.orEmpty()) }
    val address = remember(p) { mutableStateOf(p?.address.orEmpty()) }
    val marketing = remember(p) { mutableStateOf(p?.marketing ?: false) }
    val busy = remember { mutableStateOf(false) }
    val msg = remember { mutableStateOf<String?>(null) }
    val confirmDelete = remember { mutableStateOf(false) }
    val onSave = remember(name, address, marketing) { ProfileSaveClick(scope, busy, name, msg, vm, address, marketing) }

    Text("أهلاً ${p?.name.orEmpty()} 👋", fontSize = 18.sp, fontWeight = FontWeight.Bold)
    // p is null until a profile is loaded. In that case the greeting shows no name and the phone
    // line is skipped.
    if (p != null) Text(p.phone, color = muted)
    OutlinedTextField(
        value = name.value, onValueChange = remember(name) { ProfileNameSetter(name) },
        modifier = Modifier.fillMaxWidth(), label = { Text("الاسم") }, singleLine = true
    )
    OutlinedTextField(
        value = address.value, onValueChange = remember(address) { ProfileAddressSetter(address) },
        modifier = Modifier.fillMaxWidth(), label = { Text("العنوان") }
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("ابعتولي العروض والخصومات", fontSize = 14.sp, modifier = Modifier.weight(1f))
        Switch(checked = marketing.value, onCheckedChange = remember(marketing) { ProfileMarketingSetter(marketing) })
    }
    Button(
        onClick = onSave,
        enabled = !busy.value,
        modifier = Modifier.fillMaxWidth().height(50.dp),
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(containerColor = violet)
    ) { ProfileSaveLabel(busy) }
    msg.value?.let { Text(it, color = violet, fontSize = 13.sp) }
    OutlineChipButton("🎁 دعوة صحاب", onInvite, Modifier.fillMaxWidth())

    Spacer(Modifier.height(8.dp))
    Text("طلباتي", fontSize = 17.sp, fontWeight = FontWeight.Bold)
    AccountOrders(vm)

    Spacer(Modifier.height(8.dp))
    // The recorded deletion request is shown as its first ten characters. The delete button stays
    // available after a request has been recorded.
    p?.deletionRequestedAt?.let {
        Text("طلب حذف الحساب متسجل (${it.take(10)}).", color = danger, fontSize = 13.sp)
    }
    TextButton(onClick = { confirmDelete.value = true }) { Text("حذف الحساب", color = danger) }
    OutlinedButton(
        onClick = { vm.logout() },
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp)
    ) { Text("تسجيل الخروج") }

    if (confirmDelete.value) {
        // Both handlers are remembered only while the dialog is in composition, and both receive
        // confirmDelete, the flag that keeps this dialog shown.
        val onConfirm = remember { ProfileDeleteConfirm(scope, confirmDelete, vm, msg) }
        val onDismiss = remember { ProfileDeleteDismiss(confirmDelete) }
        AlertDialog(
            onDismissRequest = onDismiss,
            title = { Text("حذف الحساب") },
            text = { Text("هنسجّل طلب حذف حسابك وبياناتك. متأكد؟") },
            confirmButton = { TextButton(onClick = onConfirm) { Text("احذف", color = danger) } },
            dismissButton = { TextButton(onClick = onDismiss) { Text("إلغاء") } }
        )
    }
}

/**
 * orders stays null until the first successful load, and each increment of reload restarts the
 * LaunchedEffect. A failed reload sets error but keeps any earlier list, and error is shown only
 * while there is no list. Example: the first load fails, so ErrorRetry appears. Retry raises
 * reload from 0 to 1, the effect clears error, and Loading shows until the call returns.
 */
@Composable
private fun AccountOrders(vm: AppViewModel) {
    var orders by remember { mutableStateOf<List<AcctOrder>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var reload by remember { mutableIntStateOf(0) }
    LaunchedEffect(reload) {
        error = null
        try { orders = vm.accountOrders() } catch (e: Exception) { error = errMsg(e) }
    }
    val list = orders
    when {
        error != null && list == null -> ErrorRetry(error!!) { reload++ }
        list == null -> Loading()
        list.isEmpty() -> Empty("📦", "مفيش طلبات لسه.")
        else -> list.forEach { OrderCard(it) }
    }
}

@Composable
private fun OrderCard(o: AcctOrder) {
    Card(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("#${o.shortId}", fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                Text(
                    o.statusAr, color = violet, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(Color(0xFFE3EEFC))
                        .padding(horizontal = 8.dp, vertical = 3.dp)
                )
            }
            // take(10) cuts the timestamp string by length only. A shorter string is shown whole.
            Text(o.createdAt.take(10), color = muted, fontSize = 12.sp)
            Spacer(Modifier.height(6.dp))
            o.items.forEach { Text("${it.name} × ${it.qty}", fontSize = 13.sp) }
            Text("الإجمالي: ${money(o.total)}", fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 4.dp))
            if (o.timeline.isNotEmpty()) {
                Spacer(Modifier.height(6.dp))
                o.timeline.forEach { st ->
                    Row {
                        // A step with a blank label falls back to neutralStatus of its key.
                        Text("• ${st.label.ifBlank { neutralStatus(st.key) }}", fontSize = 12.sp, modifier = Modifier.weight(1f))
                        // For a value shaped like yyyy-MM-ddTHH:mm:ss, take(16) keeps everything
                        // up to the minutes, and the T separator becomes a space.
                        st.at?.let { Text(it.take(16).replace('T', ' '), color = muted, fontSize = 12.sp) }
                    }
                }
            }
        }
    }
}

// ── Invite ──

@Composable
fun InviteScreen(vm: AppViewModel, onBack: () -> Unit, onAccount: () -> Unit) {
    // The referral data is fetched only while signed in. It is held in local state, together with
    // an error text and a reload counter that ErrorRetry increments to refetch.
    val loggedIn by vm.loggedIn.collectAsState()
    val ctx = LocalContext.current
    var info by remember { mutableStateOf<ReferralInfo?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var reload by remember { mutableIntStateOf(0) }
    // Signing in and tapping retry both restart this effect. While signed out, it returns without
    // touching info or error.
    LaunchedEffect(loggedIn, reload) {
        if (!loggedIn) return@LaunchedEffect
        error = null
        // Both the request and the decode into ReferralInfo run inside the catching chain, so a
        // JSON shape mismatch reaches onFailure just as a request failure does. A Throwable that
        // is not an Exception gets the generic text directly.
        runCatching { vm.accountReferral() }
            .mapCatching { obj -> Api.json.decodeFromJsonElement(ReferralInfo.serializer(), obj) }
            .onSuccess { info = it }
            .onFailure { error = (it as? Exception)?.let(::errMsg) ?: "حصلت مشكلة. حاول تاني." }
    }
    Column(Modifier.fillMaxSize()) {
        BackBar("ادعي صحابك", onBack)
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            val i = info
            when {
                !loggedIn -> {
                    Empty("🎁", "سجّل دخول عشان تاخد كود الدعوة بتاعك وتتابع مكافآتك.")
                    Button(
                        onClick = onAccount,
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = violet)
                    ) { Text("سجّل دخول", fontWeight = FontWeight.Bold) }
                }
                // The branch order matters. Being signed out wins over any stale info, an error
                // counts only while nothing has loaded yet, and loaded info with a null code gets
                // its own empty state.
                error != null && i == null -> ErrorRetry(error!!) { reload++ }
                i == null -> Loading()
                i.code == null -> Empty("🎁", "كود الدعوة مش متاح لسه.")
                else -> {
                    // code is smart-cast to non-null here because the branch above already handled
                    // the null case.
                    val code = i.code
                    Text("كود الدعوة بتاعك", color = muted)
                    Text(
                        code, fontSize = 30.sp, fontWeight = FontWeight.ExtraBold, color = violet,
                        modifier = Modifier.clip(RoundedCornerShape(14.dp)).background(Color.White)
                            .padding(horizontal = 24.dp, vertical = 12.dp)
                    )
                    // The code is shared as plain text through the system chooser. runCatching
                    // swallows a failed start, so the tap then does nothing.
                    OutlineChipButton("شارك الكود", {
                        runCatching {
                            ctx.startActivity(
                                Intent.createChooser(
                                    Intent(Intent.ACTION_SEND).apply {
                                        type = "text/plain"
                                        putExtra(Intent.EXTRA_TEXT, code)
                                    },
                                    "مشاركة"
                                )
                            )
                        }
                    })
                    // The friend and referrer amounts are optional; a null value hides its line.
                    i.friendValue?.let { Text("صاحبك ياخد خصم ${money(it)} بالكود", textAlign = TextAlign.Center) }
                    i.referrerValue?.let { Text("وإنت تاخد مكافأة ${money(it)}", textAlign = TextAlign.Center) }
                    Text("دعيت ${i.invited} • اتكافأت ${i.rewarded}", color = muted)
                    if (i.rewards.isNotEmpty()) {
                        Text("مكافآتك", fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.fillMaxWidth())
                        i.rewards.forEach { r ->
                            Row(
                                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.White).padding(12.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Column(Modifier.weight(1f)) {
                                    Text(r.code.orEmpty(), fontWeight = FontWeight.Bold)
                                    r.expiresAt?.let { Text("لحد ${it.take(10)}", color = muted, fontSize = 12.sp) }
                                }
                                r.value?.let { Text(money(it), color = violet, fontWeight = FontWeight.Bold) }
                                Spacer(Modifier.width(8.dp))
                                // Each reward shows a used or available tag, muted when used and
                                // in the success colour when still available.
                                Text(if (r.used) "اتستخدم" else "متاح", color = if (r.used) muted else success, fontSize = 12.sp)
                            }
                        }
                    }
                }
            }
        }
    }
}
