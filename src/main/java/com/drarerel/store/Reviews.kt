/*
 * Parses review JSON into RvItem, RvSummary and RvReview values and draws three review views: a
 * screen for rating purchases, a home banner, and a product's public reviews with a compact star
 * summary. ReviewsScreen and ReviewsBanner both read vm.eligible and vm.reviewsOn, and both treat
 * an item that has a rating or a status as already reviewed. Each unreviewed item gets a
 * ReviewItemCard that holds its own stars, comment, message and busy flag. Submitting launches
 * submitReviewAndReport, which calls vm.submitReview and writes the outcome back into that card's
 * state. ProductReviews fetches a summary and a review list per product id, and starsText turns a
 * whole number into a five-character star string for every view.
 */
package com.drarerel.store

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

/**
 * When no provider is installed, the default is a lambda that ignores its String, so calls made
 * outside a provider do nothing.
 */
val LocalQueueSummary = compositionLocalOf<(String) -> Unit> { {} }

/**
 * Reads made outside a provider get an empty map, so lookups there yield null.
 */
val LocalSummaries = compositionLocalOf<Map<String, RvSummary>> { emptyMap() }

/**
 * Sends the card's current rating and comment through vm.submitReview and reports the result in
 * msg. A returned state of "approved" picks the published text, and any other state picks the
 * pending-approval text.
 */
internal suspend fun submitReviewAndReport(
    vm: AppViewModel, item: RvItem, rating: MutableIntState, comment: MutableState<String>,
    msg: MutableState<String>, busy: MutableState<Boolean>,
) {
    // Errors become msg text: an ApiException's message when it has one, otherwise a generic
    // try-again line.
    try {
        val state = vm.submitReview(item, rating.intValue, comment.value)
        msg.value = if (state == "approved") "تقييمك اتنشر. شكراً!"
        else "تقييمك اتسجل وهيظهر بعد الموافقة عليه. شكراً!"
    } catch (e: Exception) { msg.value = (e as? ApiException)?.message ?: "حصلت مشكلة. حاول تاني." }
    // Runs after both success and failure, so the card's button is enabled again. The caller set
    // busy to true before launching.
    busy.value = false
}

// ── Parsing (product-reviews / public_reviews replies) ──

/** {items:[{short_id, product_id, name, stage, rating, status, comment}]}; entries without short_id or product_id are skipped. */
fun parseRvItems(o: JsonObject, proof: String?): List<RvItem> =
    (o["items"] as? JsonArray)?.mapNotNull { e ->
        val io = e as? JsonObject ?: return@mapNotNull null
        val shortId = io.s("short_id") ?: return@mapNotNull null
        val productId = io.s("product_id") ?: return@mapNotNull null
        // The same proof value is attached to every item. A rating is kept only when it is a
        // numeric primitive, and it is truncated, so 4.9 becomes 4. Any other value leaves it
        // null, which the card treats as not rated unless a status is present.
        RvItem(
            shortId, productId, io.s("name").orEmpty(), io.s("stage").orEmpty(),
            (io["rating"] as? JsonPrimitive)?.doubleOrNull?.toInt(), io.s("status"), io.s("comment"), proof,
        )
    } ?: emptyList()

/** {summary:{average, count}}; null when there is no summary object. */
fun parseSummary(o: JsonObject): RvSummary? {
    // A summary value that is not an object also yields null, not just a missing key.
    val so = o["summary"] as? JsonObject ?: return null
    return RvSummary(so.d("average"), so.d("count").toInt())
}

/** [{id, rating, comment, author, stage, reply, created_at}] */
fun parseRvReviews(a: JsonArray?): List<RvReview> =
    a?.mapNotNull { e ->
        val ro = e as? JsonObject ?: return@mapNotNull null
        // Entries that are not objects are skipped. Absent text fields become empty strings,
        // except reply, which stays null so the store-reply line can be left out.
        RvReview(
            ro.s("id").orEmpty(), ro.d("rating").toInt(), ro.s("comment").orEmpty(), ro.s("author").orEmpty(),
            ro.s("stage").orEmpty(), ro.s("reply"), ro.s("created_at").orEmpty(),
        )
    } ?: emptyList()

/**
 * Clamps to 0..5 and pads with empty stars to five characters: 3 gives three filled then two
 * empty, 7 gives five filled, and -1 gives five empty.
 */
private fun starsText(n: Int): String {
    val k = n.coerceIn(0, 5)
    return "★".repeat(k) + "☆".repeat(5 - k)
}

// ── Views ──

@Composable
fun ReviewsScreen(vm: AppViewModel, onBack: () -> Unit) {
    val items by vm.eligible.collectAsState()
    val on by vm.reviewsOn.collectAsState()
    // Runs once when the screen enters composition. runCatching discards a failed refresh and
    // keeps whatever list the flow already holds.
    LaunchedEffect(Unit) { runCatching { vm.refreshEligible() } }
    Column(Modifier.fillMaxSize()) {
        BackBar("قيّم مشترياتك", onBack)
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The disabled check comes first, so when reviews are off neither the empty message
            // nor the cards show, even if items exist. Cards are keyed by shortId and productId so
            // each card's remembered form state stays with its item when the list changes.
            when {
                !on -> Empty("⭐", "التقييمات مش متاحة دلوقتي.")
                items.isEmpty() -> Empty("⭐", "مفيش منتجات مستنية تقييمك دلوقتي.")
                else -> items.forEach { item ->
                    key(item.shortId, item.productId) { ReviewItemCard(vm, item) }
                }
            }
        }
    }
}

@Composable
private fun ReviewItemCard(vm: AppViewModel, item: RvItem) {
    // This scope belongs to the card, so when the card leaves composition, any submit launched
    // from it is cancelled.
    val scope = rememberCoroutineScope()
    // Form state lives only in this card's composition. A rating of 0 means no star is filled yet.
    val rating = remember { mutableIntStateOf(0) }
    val comment = remember { mutableStateOf("") }
    val msg = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    Card(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        Column(Modifier.padding(14.dp)) {
            Text(item.name, fontWeight = FontWeight.Bold, fontSize = 15.sp)
            Text("طلب #${item.shortId}", color = muted, fontSize = 12.sp)
            Spacer(Modifier.height(8.dp))
            // This is the same test ReviewsBanner uses when counting waiting items: either a
            // rating or a status marks the item as reviewed.
            if (item.rating != null || item.status != null) {
                // Already reviewed: its stars and state instead of the form.
                item.rating?.let { Text(starsText(it), color = amber, fontSize = 18.sp) }
                // Any status other than approved or rejected shows the pending text, including
                // null when only a rating came back.
                Text(
                    when (item.status) {
                        "approved" -> "تقييمك اتنشر ✅"
                        "rejected" -> "تقييمك ماتنشرش"
                        else -> "تقييمك مستني الموافقة ⏳"
                    },
                    color = muted, fontSize = 13.sp
                )
                item.comment?.takeIf { it.isNotBlank() }?.let { Text(it, fontSize = 13.sp) }
            } else {
                Row {
                    // Tapping star i stores i, so tapping the third star fills stars 1 through 3
                    // on recomposition.
                    for (i in 1..5) {
                        Text(
                            if (i <= rating.intValue) "★" else "☆",
                            color = amber, fontSize = 30.sp,
                            modifier = Modifier.clickable { rating.intValue = i }.padding(horizontal = 2.dp)
                        )
                    }
                }
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = comment.value,
                    onValueChange = { comment.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("تعليقك (اختياري)") },
                    minLines = 2
                )
                Spacer(Modifier.height(8.dp))
                // busy is set and msg cleared before launching, so repeat taps are blocked and the
                // previous result disappears. submitReviewAndReport clears busy when it finishes.
                Button(
                    onClick = {
                        busy.value = true
                        msg.value = ""
                        scope.launch { submitReviewAndReport(vm, item, rating, comment, msg, busy) }
                    },
                    enabled = !busy.value,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = violet)
                ) { Text(if (busy.value) "جاري الإرسال..." else "ابعت التقييم", fontWeight = FontWeight.Bold) }
            }
            // This sits outside both branches, so a message stays visible if the card switches to
            // the reviewed view.
            if (msg.value.isNotEmpty()) {
                Spacer(Modifier.height(6.dp))
                Text(msg.value, color = violet, fontSize = 13.sp)
            }
        }
    }
}

/** Home strip pointing at the reviews screen while items wait for a rating. */
@Composable
fun ReviewsBanner(vm: AppViewModel, onReviews: () -> Unit) {
    val items by vm.eligible.collectAsState()
    val on by vm.reviewsOn.collectAsState()
    // Items already reviewed come back with their rating or status; only the others wait.
    val waiting = items.count { it.rating == null && it.status == null }
    // Nothing renders when reviews are off or no item is waiting. For example, two unreviewed
    // items out of five show the count 2.
    if (waiting == 0 || !on) return
    Text(
        "عندك $waiting منتج مستني تقييمك ⭐",
        color = ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(16.dp, 10.dp, 16.dp, 0.dp).fillMaxWidth()
            .clip(RoundedCornerShape(12.dp)).background(Color(0xFFFFF4D6))
            .clickable(onClick = onReviews).padding(12.dp)
    )
}

/** "★ 4.5 (12)"; nothing without ratings. */
@Composable
fun StarsSmall(summary: RvSummary?, modifier: Modifier = Modifier) {
    if (summary == null || summary.count == 0) return
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        Text("★ ", color = amber, fontSize = 12.sp)
        // Locale.US keeps a dot as the decimal separator whatever the device locale: average 4.46
        // with count 12 formats as 4.5 (12).
        Text(String.format(Locale.US, "%.1f (%d)", summary.average, summary.count), color = muted, fontSize = 12.sp)
    }
}

/** Public reviews of a product on its details page. */
@Composable
fun ProductReviews(vm: AppViewModel, productId: String) {
    val on by vm.reviewsOn.collectAsState()
    // Keyed on productId, so switching products resets data to null and the old product's reviews
    // are not shown while the new ones load.
    var data by remember(productId) { mutableStateOf<Pair<RvSummary, List<RvReview>>?>(null) }
    // A failed fetch leaves data null, which renders the same as a product with no reviews.
    LaunchedEffect(productId) { data = runCatching { vm.publicReviews(productId) }.getOrNull() }
    // This check comes after the effect is set up, so the fetch still runs while reviews are off;
    // only the drawing is skipped.
    if (!on) return
    Column(Modifier.fillMaxWidth()) {
        Text("التقييمات", fontSize = 16.sp, fontWeight = FontWeight.Bold)
        val d = data
        // The summary row appears only when the list is non-empty, even if the summary itself
        // reports ratings.
        if (d == null || d.second.isEmpty()) {
            Text("لسه مفيش تقييمات", color = muted, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
        } else {
            val (summary, reviews) = d
            Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(String.format(Locale.US, "%.1f", summary.average), fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                // The stars round the average to whole stars while the number beside them keeps
                // one decimal: 4.5 gives five filled stars and 4.46 gives four.
                Text("  " + starsText(Math.round(summary.average).toInt()), color = amber, fontSize = 16.sp)
                Text("  (${summary.count})", color = muted, fontSize = 13.sp)
            }
            reviews.forEach { r ->
                Column(
                    Modifier.fillMaxWidth().padding(top = 8.dp)
                        .clip(RoundedCornerShape(12.dp)).background(Color.White).padding(12.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A blank author falls back to a generic customer label, and weight(1f)
                        // pushes the stars to the end of the row.
                        Text(r.author.ifBlank { "عميل" }, fontWeight = FontWeight.SemiBold, fontSize = 13.sp, modifier = Modifier.weight(1f))
                        Text(starsText(r.rating), color = amber, fontSize = 13.sp)
                    }
                    if (r.comment.isNotBlank()) Text(r.comment, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
                    // A store reply is shown only when it is present and not blank.
                    r.reply?.takeIf { it.isNotBlank() }?.let {
                        Text("رد المتجر: $it", color = muted, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
                    }
                }
            }
        }
    }
}
