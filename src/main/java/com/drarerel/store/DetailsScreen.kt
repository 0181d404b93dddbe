/*
 * Renders the product details screen. It loads one product by id through Api and shows its image
 * carousel, price, stock state, delivery line, description, FAQs, reviews, similar products and a
 * two-item bundle, with a bottom bar for picking a quantity and adding to the cart. Three
 * LaunchedEffects drive the data. One is keyed on id and a reload counter and fetches the product.
 * The other two are keyed on the loaded product's id and fetch similar items and bundle mates from
 * the same category. Deals, delivery settings, shipping selection and contact info come from
 * AppViewModel flows collected as state, while QtyStepper and BoughtTogether only draw what the
 * screen passes them.
 */
package com.drarerel.store

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import java.text.NumberFormat
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Stateless quantity control: it only reports the wanted value through onChange, and the caller
 * owns qty. The minus button sends qty - 1 with no lower bound, so the caller must clamp;
 * DetailsScreen does this with coerceAtLeast(1). The plus button checks the max itself.
 */
@Composable
fun QtyStepper(qty: Int, max: Int, onChange: (Int) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        FilledTonalIconButton(onClick = { onChange(qty - 1) }, modifier = Modifier.size(34.dp)) {
            Text("−", fontWeight = FontWeight.Bold)
        }
        // The number is formatted with the ar-EG integer format rather than toString, so its
        // digits follow that locale; the fixed 40dp width keeps the buttons from shifting as the
        // digit count changes.
        Text(
            NumberFormat.getIntegerInstance(Locale("ar", "EG")).format(qty),
            modifier = Modifier.width(40.dp),
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
        // الزيادة محدودة بالحد الأقصى
        FilledTonalIconButton(onClick = { if (qty < max) onChange(qty + 1) }, modifier = Modifier.size(34.dp)) {
            Text("+", fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Screen for a single product id. onProduct opens another product from the similar list, and
 * onLogin is handed to StockAlertButton. onCart runs only when the user taps the snackbar action
 * after adding to the cart.
 */
@Composable
fun DetailsScreen(
    vm: AppViewModel,
    id: String,
    onBack: () -> Unit,
    onCart: () -> Unit,
    onProduct: (String) -> Unit = {},
    onLogin: () -> Unit = {},
) {
    var product by remember { mutableStateOf<Product?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Retry counter: ErrorRetry increments it, and because it is a key of the loading effect, each
    // increment refetches the product.
    var reload by remember { mutableIntStateOf(0) }
    // "بيتشتروا مع بعض" — 2 منتجات من القسم
    val matesState = remember { mutableStateOf<List<Product>>(emptyList()) }
    var mates by matesState
    var similar by remember { mutableStateOf<List<Product>>(emptyList()) }

    val delivery by vm.delivery.collectAsState()
    val contact by vm.contact.collectAsState()
    val sel by vm.shipSel.collectAsState()
    val deals by vm.deals.collectAsState()
    val rates by vm.rates.collectAsState()
    // Picks the rate whose idStr equals the selected govId and merges it with the delivery
    // settings through windowCfg. It falls back to plain delivery when rates have no data, nothing
    // is selected, or no rate matches.
    val cfg = rates.data?.firstOrNull { it.idStr == sel?.govId }?.let { windowCfg(it, delivery) } ?: delivery
    val snack = remember { SnackbarHostState() }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts at 1 and is remembered across recompositions of this screen, not per product load.
    var qty by remember { mutableIntStateOf(1) }
    // Keyed on both id and reload, so navigating to a new id or pressing retry refetches. error is
    // cleared first so a retry shows Loading again while product is still null.
    LaunchedEffect(id, reload) {
        error = null
        try {
            val loaded = Api.product(id)
            // A null result means the product does not exist. The error is set and product is
            // still assigned null, which routes the UI to ErrorRetry instead of Loading. Only a
            // found product is recorded with markViewed.
            if (loaded != null) {
                vm.markViewed(loaded.id)
            } else {
                error = "المنتج ده مش موجود."
            }
            product = loaded
        } catch (e: Exception) {
            // Any exception with no message falls back to a generic retry text.
            error = e.message ?: "حصلت مشكلة. حاول تاني."
        }
    }
    // منتجات مشابهة لما المنتج يتحمّل
    LaunchedEffect(product?.id) {
        val p = product ?: return@LaunchedEffect
        val cat = p.categoryId ?: return@LaunchedEffect
        // Asks for the 12 best sellers in the category, removes the current product, and keeps at
        // most 10. A failed request yields an empty list, so the section simply hides.
        similar = runCatching {
            Api.products(
                categoryId = cat,
                limit = 12,
                order = "sold_count.desc",
            )
        }.getOrDefault(emptyList()).filter { x -> x.id != id }.take(10)
    }

    // "بيتشتروا مع بعض" — 2 منتجات متوفرة من نفس القسم
    LaunchedEffect(product?.id) {
        val p = product ?: return@LaunchedEffect
        val cat = p.categoryId
        // An out-of-stock or uncategorised product gets no bundle, and mates is cleared so a
        // previous product's pair does not linger.
        if (cat == null || p.stock <= 0) { mates = emptyList(); return@LaunchedEffect }
        val candidates = runCatching {
            // Fetches 13 by newest, so after dropping the product itself there are still 12 to
            // choose from. The id.asc tiebreak keeps the pick stable when created_at values are
            // equal.
            Api.products(categoryId = cat, limit = 13, order = "created_at.desc,id.asc")
        }.getOrDefault(emptyList()).filter {
            it.id != p.id && it.stock > 0 && it.safkaIsActive
        }.take(2)
        // All or nothing: with fewer than two in-stock, active candidates the bundle is hidden.
        // For example, one match gives an empty list.
        mates = if (candidates.size == 2) candidates else emptyList()
    }

    Scaffold(
        topBar = {
            BackBar(title = product?.name ?: "تفاصيل المنتج", onBack = onBack)
        },
        snackbarHost = { SnackbarHost(snack) },
        containerColor = bg
    ) {
        Box(Modifier.padding(it).fillMaxSize()) {
            // The order of the checks matters. While product is null, a null error means the fetch
            // is still running and a non-null error means it failed. Once a product is set, the
            // content is shown.
            when {
                product == null && error == null -> Loading()
                product == null -> ErrorRetry(error!!) { reload++ }
                else -> {
                    val p = product!!
                    // Caps the stepper at the stock, at most 20, and at least 1 so the range is
                    // never empty. For example, stock 35 gives 20, stock 7 gives 7, and stock 0
                    // gives 1.
                    val max = minOf(if (p.stock > 0) p.stock else 1, 20)
                    // The 90dp bottom padding keeps the last section scrollable out from under the
                    // bottom bar Surface, which is overlaid on this Box.
                    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 90.dp)) {
                        // صور المنتج — كاروسيل أفقي بكل الصور + نقط
                        if (p.images.isNotEmpty()) {
                            // The page count lambda reads p.images.size, so the pager follows the
                            // product's image list.
                            val pager = rememberPagerState { p.images.size }
                            Box {
                                HorizontalPager(
                                    state = pager,
                                    modifier = Modifier.fillMaxWidth().aspectRatio(1f).background(Color.White),
                                ) { idx ->
                                    AsyncImage(
                                        model = p.images[idx], contentDescription = p.name,
                                        contentScale = ContentScale.Fit,
                                        modifier = Modifier.fillMaxSize()
                                    )
                                }
                                // The dot indicator appears only with two or more images. The
                                // current page's dot is drawn larger (9dp against 6dp) and in
                                // violet.
                                if (p.images.size > 1) {
                                    Row(
                                        Modifier.align(Alignment.BottomCenter).padding(8.dp),
                                        horizontalArrangement = Arrangement.spacedBy(5.dp),
                                        verticalAlignment = Alignment.Top,
                                    ) {
                                        repeat(p.images.size) { i ->
                                            Box(
                                                Modifier
                                                    .size(if (i == pager.currentPage) 9.dp else 6.dp)
                                                    .clip(CircleShape)
                                                    .background(if (i == pager.currentPage) violet else Color.LightGray)
                                            )
                                        }
                                    }
                                }
                            }
                        }
                        Column(Modifier.padding(16.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    p.name,
                                    fontWeight = FontWeight.Bold,
                                    fontSize = 20.sp,
                                    modifier = Modifier.weight(1f)
                                )
                                Spacer(Modifier.width(8.dp))
                                // مشاركة = لينك الموقع العام للمنتج
                                IconButton(onClick = {
                                    val link = "$STORE_URL/?product=${Uri.encode(p.id)}"
                                    val share = Intent(Intent.ACTION_SEND).apply {
                                        type = "text/plain"
                                        putExtra(Intent.EXTRA_TEXT, "${p.name}\n$link")
                                    }
                                    runCatching {
                                        context.startActivity(Intent.createChooser(share, "مشاركة المنتج"))
                                    }.onFailure {
                                        runCatching {
                                            (context.getSystemService(
                                                Context.CLIPBOARD_SERVICE
                                            ) as android.content.ClipboardManager).setPrimaryClip(android.content.ClipData.newPlainText("product", link))
                                        }
                                    }
                                }) {
                                    Text("↗", color = muted, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                                }
                                HeartButton(p.id)
                            }
                            // السعر يظهر تحت العنوان مباشرةً مع تمييز العرض/التوفير
                            Spacer(Modifier.height(8.dp))
                            PriceRow(p, big = true)

                            // Only an active deal counts. An inactive entry in deals is treated
                            // the same as no deal.
                            val deal = deals[p.id]?.takeIf { it.active }
                            // The countdown appears only when the active deal has an end time, and
                            // it is given vm.refreshDeals as its callback.
                            deal?.endMs?.let { Spacer(Modifier.height(4.dp)); Countdown(it, { vm.refreshDeals() }) }
                            // The summary may be missing for this id, and StarsSmall receives it
                            // as it is.
                            val summary = LocalSummaries.current[p.id]
                            // Keyed on the product id, so the summary is queued once per product
                            // rather than on every recomposition.
                            LaunchedEffect(p.id) { queueRatingSummary(vm, p) }
                            StarsSmall(summary, Modifier.padding(top = 4.dp))
                            Spacer(Modifier.height(6.dp))
                            // Unavailability is checked before low stock, so an unavailable
                            // product that is also low on stock shows only the unavailable badge.
                            when {
                                !p.available -> Badge("غير متاح", Color(0xFF444444))
                                p.lowStock -> Badge("كمية محدودة", danger)
                                else -> Text("متوفر", color = success, fontWeight = FontWeight.SemiBold)
                            }
                            // التنبيه لو نفد من المخزن
                            if (p.isActive && p.stock <= 0) {
                                Spacer(Modifier.height(8.dp))
                                StockAlertButton(vm, p.id, onLogin)
                            }
                            Spacer(Modifier.height(12.dp))
                            Row(
                                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                                    .background(Color(0xFFE3EEFC)).padding(12.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text("🚚", fontSize = 20.sp)
                                Spacer(Modifier.width(8.dp))
                                Column {
                                    // cfg comes from the selected govId, so this line updates
                                    // whenever vm.shipSel or the rates change.
                                    Text(deliveryText(cfg), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                                    Text("الدفع عند الاستلام", color = muted, fontSize = 12.sp)
                                }
                            }
                            Spacer(Modifier.height(8.dp))
                            ShipCard(vm)
                            Spacer(Modifier.height(8.dp))
                            TrustStrip()
                            if (!p.description.isNullOrBlank()) {
                                Spacer(Modifier.height(16.dp))
                                Text("الوصف", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                                Spacer(Modifier.height(4.dp))
                                // The HTML is parsed once per description value instead of on
                                // every recomposition.
                                val descriptionText = remember(p.description) { p.description.htmlToAnnotated() }
                                Text(descriptionText, color = ink, textAlign = TextAlign.Start, lineHeight = 22.sp)
                            }
                            // بيتشتروا مع بعض — 2 منتجات من نفس القسم + إضافة بنقرة واحدة
                            if (mates.size == 2 && p.available) {
                                BoughtTogether(p, mates, deals, onAddAll = AddAllToCartAction(vm, p, scope, matesState, snack))
                            }
                            Spacer(Modifier.height(16.dp))
                            ProductReviews(vm, p.id)
                            if (p.faqs.isNotEmpty()) {
                                Spacer(Modifier.height(16.dp))
                                Text("أسئلة شائعة", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                                // Each FAQ keeps its own open flag, remembered at its place in
                                // this loop. Tapping anywhere on the card toggles it, and the
                                // answer is composed only while it is open.
                                p.faqs.forEach { faq ->
                                    var open by remember { mutableStateOf(false) }
                                    Column(
                                        Modifier.fillMaxWidth().padding(top = 8.dp)
                                            .clip(RoundedCornerShape(12.dp)).background(Color.White)
                                            .clickable { open = !open }.padding(12.dp)
                                    ) {
                                        Row(verticalAlignment = Alignment.CenterVertically) {
                                            Text(
                                                remember(faq.question) {
                                                    faq.question.htmlToAnnotated()
                                                }, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f)
                                            )
                                            Icon(
                                                if (open) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
                                                null
                                            )
                                        }
                                        if (open) {
                                            Spacer(Modifier.height(6.dp))
                                            Text(
                                                remember(faq.answer) { faq.answer.htmlToAnnotated() },
                                                color = muted
                                            )
                                        }
                                    }
                                }
                            }
                            if (similar.isNotEmpty()) {
                                Spacer(Modifier.height(20.dp))
                                Text("منتجات مشابهة", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                                Spacer(Modifier.height(8.dp))
                                LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                    // Items are keyed by product id, so LazyRow keeps each card's
                                    // state tied to its product when the list changes.
                                    items(similar, key = { it.id }) { s ->
                                        Box(Modifier.width(150.dp)) {
                                            ProductCard(s, onClick = { onProduct(s.id) })
                                        }
                                    }
                                }
                            }
                            // The WhatsApp button appears only when a contact number is set.
                            if (contact.whatsapp.isNotBlank()) {
                                Spacer(Modifier.height(16.dp))
                                OutlineChipButton(
                                    "اسأل عن المنتج على واتساب",
                                    {
                                        val msg = "عايز أسأل عن المنتج ده:\n${p.name}\n$STORE_URL/?product=${p.id}"
                                        // The leading plus is stripped from the number before it
                                        // goes into the wa.me path, and the message is URI-encoded
                                        // for the text parameter. If no app can open the link, the
                                        // failure is ignored.
                                        val url = "https://wa.me/${contact.whatsapp.removePrefix("+")}?text=${Uri.encode(msg)}"
                                        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                                    },
                                    Modifier.fillMaxWidth()
                                )
                            }
                        }
                    }
                    // Aligned to the bottom of the Box, so it floats over the scrolling Column
                    // instead of taking part in its layout.
                    Surface(Modifier.align(Alignment.BottomCenter).fillMaxWidth(), color = Color.White, shadowElevation = 12.dp) {
                        // Gives the button a coroutine scope for the suspending showSnackbar call,
                        // and that scope is tied to this bar's place in the composition.
                        val barScope = rememberCoroutineScope()
                        Row(
                            Modifier.padding(12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // coerceAtLeast(1) is what keeps quantity from going below 1. Pressing
                            // minus at 1 makes QtyStepper send 0, which is clamped back to 1.
                            QtyStepper(qty, max) { qty = it.coerceAtLeast(1) }
                            Spacer(Modifier.width(12.dp))
                            // The item is added right away; the snackbar only offers a shortcut.
                            // showSnackbar suspends until the snackbar closes, and onCart runs
                            // only if the user taps its cart action.
                            Button(
                                onClick = {
                                    vm.addToCart(p, qty)
                                    barScope.launch {
                                        if (snack.showSnackbar("اتضاف للسلة", actionLabel = "السلة") == SnackbarResult.ActionPerformed) onCart()
                                    }
                                },
                                enabled = p.available,
                                modifier = Modifier.weight(1f)
                            ) { Text("أضف للسلة") }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Stateless bundle card. It shows the main product and its mates side by side with their combined
 * price, and it hands the add-all work to onAddAll.
 */
@Composable
fun BoughtTogether(p: Product, mates: List<Product>, deals: Map<String, Deal>, onAddAll: () -> Unit) {
    // The main product always comes first, followed by the mates, so images, names and the total
    // all share the same order.
    val all = listOf(p) + mates
    // سعر العرض لو فيه عرض فعّال، وإلا سعر البيع
    fun eff(x: Product): Double = deals[x.id]?.takeIf { it.active }?.dealPrice ?: x.sellingPrice
    Column(
        Modifier.fillMaxWidth().padding(top = 16.dp)
            .clip(RoundedCornerShape(14.dp)).background(Color.White).padding(12.dp)
    ) {
        Text("بيتشتروا مع بعض", fontWeight = FontWeight.Bold, fontSize = 16.sp)
        Spacer(Modifier.height(8.dp))
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center
        ) {
            // A plus sign is placed before every item except the first. With three items this
            // gives image + image + image.
            all.forEachIndexed { i, prod ->
                if (i > 0) Text("+", fontWeight = FontWeight.Bold, color = muted, fontSize = 20.sp, modifier = Modifier.padding(horizontal = 8.dp))
                AsyncImage(
                    model = prod.images.firstOrNull(), contentDescription = prod.name,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.size(72.dp).clip(RoundedCornerShape(10.dp)).background(Color(0xFFE3EEFC))
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        Text(
            all.joinToString(" + ") { it.name },
            color = muted, fontSize = 13.sp, maxLines = 3
        )
        Text(
            money(all.sumOf { eff(it) }), color = violet, fontWeight = FontWeight.ExtraBold,
            fontSize = 18.sp, modifier = Modifier.padding(vertical = 6.dp)
        )
        OutlinedButton(
            onClick = onAddAll,
            modifier = Modifier.fillMaxWidth().height(46.dp),
            shape = RoundedCornerShape(12.dp)
        ) {
            Text("أضف الكل للسلة", fontWeight = FontWeight.Bold)
        }
    }
}
