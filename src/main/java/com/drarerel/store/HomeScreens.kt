/*
 * Builds the store's home screen, a back header, a paged product list and a debounced search
 * screen as Compose functions. HomeScreen reads the home state, deals and first-order offer from
 * AppViewModel and the remote config from RemoteCfg, then lays out fixed blocks followed by
 * sections in the config's order. ProductListScreen owns its own paging state and fetches pages of
 * 24 through a caller-supplied suspend loader, optionally with a price filter. SearchScreen
 * debounces typed text and hands ProductListScreen loaders built for that query, so each new query
 * restarts the list from page 0.
 */
package com.drarerel.store

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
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
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Home (shopping) screen: header, search, announcement, showcase and the configured sections. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(vm: AppViewModel, onProduct: (String) -> Unit, onCategory: (String) -> Unit,
               onSearch: () -> Unit, onVideos: () -> Unit = {}, onReviews: () -> Unit = {},
               onChat: () -> Unit = {}) {
    // Home load state: data is null until the first successful load, loading marks a request in
    // flight, and error may be set alongside data.
    val st by vm.home.collectAsState()
    val rc = RemoteCfg.current
    // Map from product id to deal info, used below to decide which products go in the deals row.
    val deals by vm.deals.collectAsState()
    // Context is passed to BannerClick so a banner tap can act on its link.
    val ctx = LocalContext.current
    Box(Modifier.fillMaxSize()) {
        // The pull indicator spins only when a refresh runs over data already shown; the first
        // load with no data shows Loading() below instead.
        PullToRefreshBox(isRefreshing = st.loading && st.data != null,
                         onRefresh = { vm.refreshHome() }, modifier = Modifier.fillMaxSize()) {
            // The whole page scrolls vertically as one column; the product rows inside it scroll
            // horizontally on their own.
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            Row(Modifier.fillMaxWidth().background(violet).padding(16.dp, 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Wordmark(size = 24)
                Spacer(Modifier.weight(1f))
            }
            // The welcome block is skipped when the config title is blank; the subtitle is shown
            // only inside it and only if it is non-blank too.
            if (rc.welcomeTitle.isNotBlank())
                Column(Modifier.fillMaxWidth().background(violet).padding(16.dp, 0.dp, 16.dp, 10.dp)) {
                    Text(rc.welcomeTitle, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                    if (rc.welcomeSubtitle.isNotBlank())
                        Text(rc.welcomeSubtitle, color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp)
                }
            // Rounded search bar; opens the search screen.
            if (rc.features.search)
                Box(Modifier.fillMaxWidth().background(violet).padding(16.dp, 0.dp, 16.dp, 14.dp)) {
                    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Color.White)
                            .clickable { onSearch() }.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.Search, null, tint = muted); Spacer(Modifier.width(8.dp)); Text("ابحث عن منتج...", color = muted)
                    }
                }
            // Snapshot of the data so the branches below test and use one value.
            val d = st.data
            when {
                // Order matters: with no data, an in-flight request shows the spinner, and only an
                // idle state with no data shows the error with a retry.
                d == null && st.loading -> Loading()
                d == null -> ErrorRetry(st.error ?: "تعذر تحميل الصفحة.") { vm.refreshHome() }
                else -> {
                    // When data exists but the last refresh failed, the old content stays and the
                    // error is shown as a small line above it.
                    st.error?.let { Text(it, color = danger, fontSize = 12.sp, modifier = Modifier.padding(16.dp, 8.dp)) }
                    TrustStrip(modifier = Modifier.padding(16.dp, 10.dp, 16.dp, 0.dp))
                    ReviewsBanner(vm, onReviews)
                    RecentRow(vm, onProduct)
                    // Collected here so the same value feeds both the offer banner and the
                    // showcase carousel.
                    val firstOrder by vm.firstOrder.collectAsState()
                    // First-order offer banner.
                    firstOrder?.bannerText()?.let { txt ->
                        Text("🎁 $txt", color = ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
                            modifier = Modifier.padding(16.dp, 10.dp, 16.dp, 0.dp).fillMaxWidth().clip(RoundedCornerShape(12.dp))
                                .background(Color(0xFFE6F6EC)).padding(10.dp))
                    }
                    // Announcement: remote-config first, backend fallback.
                    val ann = rc.announcement
                    // A non-null config announcement decides alone: hidden or blank gives no bar
                    // even if the backend sent text. Only a null config announcement falls back to
                    // d.announcement.
                    val annText = if (ann != null) { if (!ann.visible || ann.text.isBlank()) null else ann.text } else d.announcement
                    annText?.let {
                        Text(it, color = ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth().background(amber).padding(8.dp))
                    }
                    ShowcaseCarousel(d.showcase, firstOrder, onProduct)

                    // Banners: remote-config banners (null → backend's).
                    val banners = rc.banners?.map { Offer(it.id, type = "banner", title = it.title, image = it.imageUrl, link = it.linkUrl) } ?: d.banners

                    // ---- Sections, in the remote-config order; unknown ids are skipped ----
                    val sections = rc.sections.filter { it.visible }
                    // Set by any product section that drew something; checked after the loop to
                    // decide on the empty message.
                    var shown = false
                    sections.forEach { sec ->
                        when (sec.id) {
                            "banners" -> if (banners.isNotEmpty()) {
                                // Page count is read through a lambda, so it follows banners.size
                                // if the list changes.
                                val pager = rememberPagerState(pageCount = { banners.size })
                                // Auto-advance the slider.
                                LaunchedEffect(banners.size) {
                                    // Keyed on banners.size, so the loop restarts when the count
                                    // changes. It runs only for two or more banners: every 5 s it
                                    // moves one page on and wraps, so with 3 banners page 2 goes
                                    // to n = 3, which becomes 0.
                                    if (banners.size > 1) while (true) {
                                        delay(5000)
                                        val n = pager.currentPage + 1
                                        // An exception from the scroll is caught, so one failed
                                        // animation does not end the loop.
                                        runCatching { pager.animateScrollToPage(if (n >= banners.size) 0 else n) }
                                    }
                                }
                                // Side padding with spacing lets the edges of the neighbouring
                                // banners show beside the current one.
                                HorizontalPager(pager, modifier = Modifier.padding(top = 12.dp).fillMaxWidth(),
                                                contentPadding = PaddingValues(horizontal = 16.dp),
                                                pageSpacing = 10.dp) { i ->
                                    val b = banners[i]
                                    // A tap opens the offer's product, else its link.
                                    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).clickable(onClick = BannerClick(b, onProduct, this, ctx))) {
                                        // Fixed 160 dp frame; Crop fills it whatever the image's
                                        // aspect ratio.
                                        Box(Modifier.fillMaxWidth().height(160.dp),
                                            contentAlignment = Alignment.CenterStart) {
                                            AsyncImage(b.image, contentDescription = null,
                                                contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                                        }
                                        // The title strip is drawn only when the offer has a
                                        // title.
                                        b.title?.let { Text(it, color = Color(0xFF333333), fontWeight = FontWeight.Bold,
                                            maxLines = 1, modifier = Modifier.fillMaxWidth().background(Color.White).padding(10.dp)) }
                                    }
                                }
                            }
                            "categories" -> if (d.categories.isNotEmpty()) {
                                SectionTitle("الأقسام")
                                LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                    // Items are keyed by category id, and lazy-list keys must be
                                    // unique within the row.
                                    items(d.categories, key = { it.id }) { c -> CategoryChip(c) { onCategory(c.id) } }
                                }
                            }
                            "deals" -> {
                                // Featured and newest are merged and deduped by id, keeping the
                                // first copy, so a product in both lists appears once and keys
                                // stay unique. Only products whose deal entry exists with active
                                // == true are kept; a missing entry gives null and is dropped.
                                val dealable = (d.featured + d.newest).distinctBy { it.id }.filter { deals[it.id]?.active == true }
                                if (dealable.isNotEmpty()) {
                                    SectionTitle("عروض لفترة محدودة ⚡")
                                    LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                        items(dealable, key = { it.id }) { p -> ProductCard(p, { onProduct(p.id) }) }
                                    }
                                    // Set only when the deals row was actually drawn.
                                    shown = true
                                }
                            }
                            "featured" -> if (d.featured.isNotEmpty()) {
                                // The row's heading comes from the backend data, not from a fixed
                                // string.
                                SectionTitle(d.featuredTitle)
                                LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                    items(d.featured, key = { it.id }) { p -> ProductCard(p, { onProduct(p.id) }) }
                                }
                                shown = true
                            }
                            "videos" -> if (rc.features.videos) {
                                // Shown only when the videos feature is on; it does not set shown
                                // because it holds no products.
                                Row(Modifier.padding(16.dp, 12.dp).fillMaxWidth().clip(RoundedCornerShape(14.dp))
                                        .background(violet).clickable { onVideos() }.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                                    Text("🎬  شوف فيديوهات المنتجات", color = Color.White, fontWeight = FontWeight.Bold)
                                }
                            }
                            "latest" -> if (d.newest.isNotEmpty()) {
                                SectionTitle("وصل حديثاً")
                                // Newest products are shown as a grid rather than a horizontal
                                // row.
                                ProductGrid(d.newest, onOpen = { onProduct(it.id) })
                                shown = true
                            }
                        }
                    }
                    // The empty message needs both no product section drawn and empty newest and
                    // featured lists.
                    if (!shown && d.newest.isEmpty() && d.featured.isEmpty())
                        Empty("🛍️", "مفيش منتجات لسه. ارجع تاني قريب!")
                    // Bottom space so the last content is not flush with the screen edge.
                    Spacer(Modifier.height(24.dp))
                }
            }
        }
        }
        // Floating chat launcher.
        FloatingActionButton(
            onClick = onChat, containerColor = violet, contentColor = Color.White,
            modifier = Modifier.align(Alignment.BottomStart).padding(16.dp),
        ) { Icon(Icons.Default.Chat, null) }
    }
}

/** In-screen header with back button. */
@Composable
fun BackBar(title: String, onBack: () -> Unit) {
    // Shared violet header; the title is cut to one line so a long name does not push the row
    // taller.
    Row(Modifier.fillMaxWidth().background(violet).padding(4.dp, 6.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, null, tint = Color.White) }
        Text(title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

/** Paged product grid for a category or search — optional price-filter header. */
@Composable
fun ProductListScreen(title: String, onBack: (() -> Unit)?, onProduct: (String) -> Unit,
                      loader: suspend (Int) -> List<Product>,
                      header: @Composable () -> Unit = {},
                      filterLoader: (suspend (Int, ProdFilter) -> List<Product>)? = null,
                      emptyContent: @Composable (() -> Unit)? = null) {
    // Current price filter; replacing it restarts the load effect below from page 0.
    var pf by remember { mutableStateOf(ProdFilter()) }
    // With a filterLoader, every fetch goes through it with the pf captured at this composition;
    // loader is then used only as the effect key. Without one, loader fetches directly.
    val load: suspend (Int) -> List<Product> = if (filterLoader != null) { page -> filterLoader(page, pf) } else loader
    // Items loaded so far, across all pages fetched.
    var items by remember { mutableStateOf(emptyList<Product>()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // True once a page returns fewer than 24 items, which hides the load-more button.
    var end by remember { mutableStateOf(false) }
    // Bumped by the retry button only to restart the effect.
    var reload by remember { mutableIntStateOf(0) }
    // Re-load from scratch whenever the loader, a retry or the filter changes.
    LaunchedEffect(loader, reload, pf) {
        // Reset before fetching so a leftover error or end flag from the last load does not hide
        // the new results.
        loading = true; error = null; end = false
        // A full page is 24 items: 24 results leave end false, 23 set it true. On failure the list
        // is cleared and the message kept for the retry view.
        try { val p = load(0); items = p; end = p.size < 24 } catch (e: Exception) { error = e.message; items = emptyList() }
        loading = false
    }
    Column(Modifier.fillMaxSize()) {
        if (onBack != null) BackBar(title, onBack)
        header()
        if (filterLoader != null) FilterBar(pf) { pf = it }
        // weight(1f) gives the scroll area all height left below the bar, header and filter.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(top = 12.dp)) {
            when {
                // The spinner shows only when nothing is listed yet; during load-more the grid
                // stays and only the button label changes.
                loading && items.isEmpty() -> Loading()
                // An error wins over existing items, so a failed load-more replaces the grid with
                // the retry view, and retry reloads from page 0.
                error != null -> ErrorRetry(error!!) { reload++ }
                // A caller's emptyContent wins; otherwise the message depends on whether a min or
                // max price is set.
                items.isEmpty() -> emptyContent?.invoke()
                    ?: Empty("🔍", if (pf.min == null && pf.max == null) "مفيش منتجات هنا." else "مفيش منتجات في النطاق ده. جرب سعر تاني.")
                else -> {
                    // Taps pass the product id up to the caller.
                    ProductGrid(items, onOpen = { onProduct(it.id) })
                    // The button shows only while the last page was full.
                    if (!end) {
                        // Jobs started from this scope are cancelled when the button leaves the
                        // composition.
                        val scope = rememberCoroutineScope()
                        // loading is set before the launch, so a second tap while a page loads
                        // does nothing.
                        TextButton(onClick = { if (loading) return@TextButton; loading = true; scope.launch {
                            // The next page index is items.size / 24, so after one full page of 24
                            // it asks for page 1. New items are appended, and a short page sets
                            // end.
                            try { val more = load(items.size / 24); items = items + more; end = more.size < 24 } catch (e: Exception) { error = e.message }
                            // Cleared after success or failure so the button works again.
                            loading = false
                        } }, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                            // The label changes while a page loads.
                            Text(if (loading) "..." else "عرض المزيد")
                        }
                    }
                    Spacer(Modifier.height(24.dp))
                }
            }
        }
    }
}

/** Search tab with debounced API search. */
@Composable
fun SearchScreen(vm: AppViewModel, onProduct: (String) -> Unit, onCategory: (String) -> Unit = {}) {
    // Raw text as typed; debounced holds the trimmed value actually searched.
    var q by remember { mutableStateOf("") }
    var debounced by remember { mutableStateOf("") }
    // Each keystroke restarts this effect and cancels the pending delay, so debounced updates only
    // after 400 ms with no typing. Typing "abc" fast gives one update, to "abc".
    LaunchedEffect(q) { delay(400); debounced = q.trim() }
    Column(Modifier.fillMaxSize()) {
        Box(Modifier.fillMaxWidth().background(violet).padding(16.dp)) {
            // The trailing clear button appears only while there is text, and clearing also resets
            // debounced after the delay.
            OutlinedTextField(q, { q = it }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("ابحث عن منتج...") },
                leadingIcon = { Icon(Icons.Default.Search, null) },
                trailingIcon = { if (q.isNotEmpty()) IconButton(onClick = { q = "" }) { Icon(Icons.Default.Clear, null) } },
                shape = RoundedCornerShape(14.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = Color.White, unfocusedContainerColor = Color.White, focusedBorderColor = amber, unfocusedBorderColor = Color.Transparent))
        }
        // A blank query shows the prompt and sends no request.
        if (debounced.isBlank()) Empty("🔎", "اكتب اسم المنتج اللي بتدور عليه")
        else {
            // Remembered per query so the lambda stays the same object across recompositions.
            // ProductListScreen keys its load effect on it, so a new lambda each time would
            // refetch page 0 on every recomposition.
            val loader = remember(debounced) {
                // Offset is page times 24, matching the page size ProductListScreen uses to detect
                // the last page.
                val f: suspend (Int) -> List<Product> = { Api.products(query = debounced, offset = it * 24) }
                f
            }
            // Also remembered per query; it passes the filter's order and min and max price with
            // the same offset scheme.
            val fl = remember(debounced) {
                val f: suspend (Int, ProdFilter) -> List<Product> = { p, filter ->
                    Api.products(query = debounced, offset = p * 24, order = filter.order, minPrice = filter.min, maxPrice = filter.max)
                }
                f
            }
            // Empty title and null onBack give no back bar. Because fl is set, fetches go through
            // it and the filter bar is shown, while loader still restarts the list when the query
            // changes.
            ProductListScreen("", null, onProduct, loader = loader,
                              filterLoader = fl,
                              // Shown when the search has no matches.
                              emptyContent = { SearchEmpty(vm, debounced, onCategory) })
        }
    }
}
