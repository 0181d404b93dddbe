/*
 * Builds Compose pieces for a product store's listing screens: a sort and price filter bar, a view
 * shown when a search finds nothing, and a strip of recently viewed products. The filter bar keeps
 * its own open state and price text, and reports a change only by passing a copied ProdFilter to
 * its callback. The no-results view and the recent strip are each split in two. A wrapper collects
 * state from the view model, and a content composable takes only plain values and callbacks.
 */
package com.drarerel.store

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.floor

/** Inline product filters: sort chips and an expandable price range. */
@Composable
fun FilterBar(f: ProdFilter, onChange: (ProdFilter) -> Unit) {
    // The price panel starts closed and lives only in this composition, so it is not part of the
    // filter.
    var open by remember { mutableStateOf(false) }
    // Turns a numeric bound into field text, dropping a zero fraction. For example, 150.0 becomes
    // "150", 99.5 stays "99.5", and null becomes "".
    var lo by remember { mutableStateOf(f.min?.let { if (it == floor(it)) it.toLong().toString() else it.toString() } ?: "") }
    var hi by remember { mutableStateOf(f.max?.let { if (it == floor(it)) it.toLong().toString() else it.toString() } ?: "") }
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)) {
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each sort chip replaces only the sort field of the filter and keeps any price
            // bounds.
            FilterChip(
                selected = f.sort == "new", onClick = { onChange(f.copy(sort = "new")) },
                label = { Text(L10n.tr("new")) },
            )
            FilterChip(
                selected = f.sort == "asc", onClick = { onChange(f.copy(sort = "asc")) },
                label = { Text(L10n.tr("price_lh")) },
            )
            FilterChip(
                selected = f.sort == "desc", onClick = { onChange(f.copy(sort = "desc")) },
                label = { Text(L10n.tr("price_hl")) },
            )
            // This chip shows as selected while the panel is open or while either bound is
            // applied. Tapping it only toggles the panel and never calls onChange.
            FilterChip(
                selected = open || f.min != null || f.max != null,
                onClick = { open = !open },
                label = { Text(L10n.tr("price")) },
            )
        }
        if (open) {
            Row(
                Modifier.fillMaxWidth().padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Input keeps digits only and at most seven characters. For example, typing
                // "1,500" stores "1500". Typing a decimal point is not possible, so typed bounds
                // are whole numbers.
                OutlinedTextField(
                    value = lo,
                    onValueChange = { lo = it.filter { c -> c.isDigit() }.take(7) },
                    modifier = Modifier.weight(1f),
                    label = { Text(L10n.tr("from")) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
                OutlinedTextField(
                    value = hi,
                    onValueChange = { hi = it.filter { c -> c.isDigit() }.take(7) },
                    modifier = Modifier.weight(1f),
                    label = { Text(L10n.tr("to")) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
                // Both fields are read only on this tap, so typing alone never changes the filter.
                // Text that does not parse as a number gives a null bound. Reversed bounds are
                // swapped, so "500" to "100" is applied as min 100 and max 500.
                Button(
                    onClick = {
                        var mn = normalizeDigits(lo).toDoubleOrNull()
                        var mx = normalizeDigits(hi).toDoubleOrNull()
                        // Swap the bounds when they were entered in reverse order
                        if (mn != null && mx != null && mn > mx) { val t = mn; mn = mx; mx = t }
                        onChange(f.copy(min = mn, max = mx))
                    },
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = violet),
                ) { Text(L10n.tr("apply")) }
                // Reset appears only while the applied filter has a bound. It clears both the
                // field text and the bounds, and leaves the sort unchanged.
                if (f.min != null || f.max != null) {
                    TextButton(onClick = {
                        lo = ""; hi = ""
                        onChange(f.copy(min = null, max = null))
                    }) { Text(L10n.tr("reset")) }
                }
            }
        }
    }
}

/** The "nothing found" view: empty state, categories and a WhatsApp button. */
@Composable
fun SearchEmpty(vm: AppViewModel, q: String, onCategory: (String) -> Unit) {
    // Both flows are collected, so the view recomposes when home data or contact info changes.
    val home by vm.home.collectAsState()
    val contact by vm.contact.collectAsState()
    val cats = home.data?.categories.orEmpty()
    val remoteContact = RemoteCfg.current.contact
    // A non-null remote number is used before the locally loaded one. The button is hidden (null)
    // when the remote config turns it off or the chosen number is blank.
    val wa = (remoteContact.whatsapp ?: contact.whatsapp).let { if (remoteContact.showWhatsapp && !it.isNullOrBlank()) it else null }
    SearchEmptyContent(q, cats, wa, onCategory)
}

@Composable
fun SearchEmptyContent(q: String, cats: List<Category>, wa: String?, onCategory: (String) -> Unit) {
    val ctx = LocalContext.current
    Column(Modifier.fillMaxWidth().padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The headline embeds the query between guillemets, and a fixed hint line follows it.
        Text("🔍", fontSize = 44.sp)
        Text("\u0645\u0627\u0644\u0642\u064a\u0646\u0627\u0634 \u0646\u062a\u064a\u062c\u0629 \u0644\u0640 \u00ab" + q + "\u00bb", fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Text("\u062c\u0631\u0628 \u0643\u0644\u0645\u0629 \u062a\u0627\u0646\u064a\u0629 \u0623\u0648 \u062a\u0635\u0641\u062d \u0627\u0644\u0623\u0642\u0633\u0627\u0645.", color = muted, textAlign = TextAlign.Center)
        // The category row is left out entirely when there are no categories. Each chip passes its
        // category id to onCategory.
        if (cats.isNotEmpty()) {
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                for (c in cats) {
                    AssistChip(
                        onClick = { onCategory(c.id) },
                        label = { Text(c.title) },
                    )
                }
            }
        }
        if (wa != null) {
            OutlinedButton(
                onClick = {
                    runCatching {
                        // The prefilled chat message is fixed text followed by the query.
                        // runCatching swallows any exception from startActivity, such as when no
                        // app handles the link, so the tap then does nothing.
                        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(whatsappUrl(wa, "\u0627\u0644\u0633\u0644\u0627\u0645 \u0639\u0644\u064a\u0643\u0645\u060c \u0628\u062f\u0648\u0631 \u0639\u0644\u0649 \u0645\u0646\u062a\u062c: " + q))))
                    }
                },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                shape = RoundedCornerShape(14.dp),
            ) { Text(L10n.tr("ask_wa")) }
        }
    }
}

/** Recently viewed — fetches the first six ids from the API, kept in viewing order. */
@Composable
fun RecentRow(vm: AppViewModel, onProduct: (String) -> Unit) {
    val recent by vm.recent.collectAsState()
    var items by remember { mutableStateOf(emptyList<Product>()) }
    // The effect restarts whenever the recent id list changes. Compose cancels the previous run,
    // so an older fetch cannot overwrite newer results.
    LaunchedEffect(recent) {
        // An empty history clears the items without calling the API.
        if (recent.isEmpty()) { items = emptyList(); return@LaunchedEffect }
        // Only the first six ids are requested. A failed request yields an empty list, which hides
        // the section.
        val fetched = runCatching { Api.productsByIds(recent.take(6)) }.getOrDefault(emptyList())
        // The API's order is not relied on, so products are sorted by their position in the recent
        // list. For example, recent [b, a, c] with fetched [a, b, c] gives [b, a, c].
        items = fetched.sortedBy { recent.indexOf(it.id) }
    }
    // Clearing goes through the view model. The emptied recent list then restarts the effect and
    // empties the items.
    RecentGrid(items, onProduct, onClear = { vm.clearRecent() })
}

@Composable
fun RecentGrid(items: List<Product>, onProduct: (String) -> Unit, onClear: () -> Unit) {
    // Nothing is drawn, not even the header, when there are no items.
    if (items.isEmpty()) return
    Column(Modifier.padding(top = 12.dp)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("\u0634\u0648\u0641\u062a\u0647\u0645 \u0642\u0631\u064a\u0628", fontSize = 17.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.weight(1f))
            TextButton(onClick = onClear) { Text(L10n.tr("reset"), fontWeight = FontWeight.Bold) }
        }
        // At most four of the fetched products are shown. A tapped product is reported by its id.
        ProductGrid(items.take(4), { onProduct(it.id) })
    }
}
