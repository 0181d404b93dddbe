/*
 * Runs a full-screen rule-based store chat assistant and keeps its history on the device.
 * ChatRoute keeps all conversation state in remembered Compose state, loads bot data from Api
 * once, and sends each user line through answer(). answer() acts as a small state machine keyed on
 * Step: order tracking, budget and category suggestions, and a name-then-phone handoff. Every
 * message, from the user or the bot, passes through addMessage, which advances nextId and rewrites
 * the stored history through ChatStore. The private helpers take the same MutableState holders as
 * parameters, so they change the screen's state directly.
 */
package com.drarerel.store

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/* Full-phone chat: بياناتها أونلاين + رسائل الجلسة محلياً. */

private val PHONE_HANDOFF = Regex("^01[0125][0-9]{8}$")
/**
 * Accepts an optional 0020 or 20 prefix before the 11-digit local number, e.g. digits 201001234567
 * match here but fail PHONE_HANDOFF, which allows no prefix.
 */
private val PHONE_TRACK = Regex("^(0020|20)?01[0125][0-9]{8}$")
/**
 * Searched anywhere in the normalized input (t), not matched as a whole line.
 */
private val TRACK_WORDS = Regex("(تتبع|طلبي|الطلب بتاعي|اوردر|أوردر)")
/**
 * Checked against a canned entry's normalized title plus reply, so the live shipping text replaces
 * that reply.
 */
private val SHIP_WORDS = Regex("شحن|توصيل")
/**
 * Used only when the product search finds nothing; a hit switches the chat into the budget flow
 * instead of counting a miss.
 */
private val WANTS = Regex("(اشتري|شرا|محتاج|عايز|ميزانيه|ميزانية|سعر|منتج|هديه|هدية|موجود|متوفر|كمان|عندكم|فيه)")

/* يحمل بيانات الشات أونلاين، ويعرض الرسائل، ويرد على الإدخال في شاشة كاملة. */
@Composable
fun ChatRoute(vm: AppViewModel, onProduct: (String) -> Unit, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val contact by vm.contact.collectAsState()
    val scope = rememberCoroutineScope()

    /* رسائل محفوظة عشان اللي كتبه يفضل موجود بعد الإغلاق (زي تطبيق شات). */
    val messages = remember { mutableStateOf(ChatStore.load(ctx)) }
    // Starts one past the highest stored id so new messages keep ids unique after a restart; an
    // empty history starts at 1.
    val nextId = remember { mutableStateOf((ChatStore.load(ctx).maxOfOrNull { it.id } ?: 0L) + 1L) }
    val step = remember { mutableStateOf(Step.HOME) }
    val orderNo = remember { mutableStateOf("") }
    val misses = remember { mutableStateOf(0) }
    val lastQ = remember { mutableStateOf("") }
    val lastProduct = remember { mutableStateOf<String?>(null) }
    val picked = remember { mutableStateOf<String?>(null) }
    val handName = remember { mutableStateOf("") }
    val budget = remember { mutableStateOf(0.0) }
    val catId = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val chips = remember { mutableStateOf(BotCopy.chipsHome) }

    // Holds empty defaults until the LaunchedEffect below fills it; answers given before then see
    // no canned replies, categories or rates.
    val data = remember { mutableStateOf(ChatData()) }
    val ready = remember { mutableStateOf(false) }

    /* حمّل بيانات البوت مرة، وسلّم رسالة الترحيب لو الشات فاضي. */
    LaunchedEffect(Unit) {
        // Each fetch falls back on its own, so one failed call leaves the other data usable.
        val canned = runCatching { Api.botCanned() }.getOrDefault(emptyList())
        val cats = runCatching { Api.categories() }.getOrDefault(emptyList())
        val rates = runCatching { Api.shippingRates() }.getOrDefault(emptyList())
        val deliv = runCatching { Api.setting("delivery") }.getOrNull()
        val settings = runCatching { Api.botSettings() }.getOrDefault(emptyMap())
        // Keeps only the digits of the configured number and falls back to the contact's WhatsApp
        // when nothing is left.
        val wa = (settings["store_whatsapp"] ?: "").replace(Regex("\\D"), "").ifBlank { contact.whatsapp }
        data.value = ChatData(canned, cats, rates, deliv, settings, wa)
        // Releases messages that send() holds back while it waits for this flag.
        ready.value = true
        // Adds the welcome only to an empty history, so a restored conversation is not greeted
        // again.
        if (messages.value.isEmpty()) {
            bot(nextId, ctx, messages, BotCopy.homeIntro)
        }
    }

    fun openWa(text: String) {
        // Returns without action when neither number is set; runCatching absorbs a failure to
        // start the activity.
        val ph = data.value.wa.ifBlank { contact.whatsapp }
        if (ph.isBlank()) return
        runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(whatsappUrl(ph, text)))) }
    }

    /* استعلام حي عن طلب/موبايل. */
    suspend fun trackRun(no: String) {
        bot(nextId, ctx, messages, BotCopy.searchingMsg)
        // The stored order number and this phone are sent together; a thrown error becomes null
        // and gets the error reply.
        val r = runCatching { BotEngine.track(orderNo.value, no) }.getOrNull()
        if (r == null) {
            bot(nextId, ctx, messages, BotCopy.trackError)
        } else if (!r.found) {
            bot(
                nextId, ctx, messages,
                BotCopy.trackNotFound,
                link = BotCopy.waAsk(BotEngine.normOrder(orderNo.value)),
            )
        } else {
            // shortId may be absent, in which case the tracking link gets an empty id.
            bot(nextId, ctx, messages, BotEngine.statusLine(r), link = BotCopy.waTrack(r.shortId ?: ""))
        }
        // Always returns to HOME and clears the order number, whatever the lookup result.
        step.value = Step.HOME
        orderNo.value = ""
        chips.value = BotCopy.chipsAfterFallback
    }

    suspend fun answer(text: String) {
        val t = BotText.norm(text)

        /* الخطوات اللي بتنتظر إجابة مقيدة (رقم/اسم/ميزانية/قسم) بتعالج هنا بس. */
        when (step.value) {
            Step.TRACK_NO -> {
                // Keeps only digits after ar2en; at least two are needed before the phone is asked
                // for.
                val no = BotText.ar2en(text).replace(Regex("\\D"), "")
                if (no.length < 2) { bot(nextId, ctx, messages, BotCopy.badOrderMsg); return }
                orderNo.value = no; step.value = Step.TRACK_PHONE; bot(nextId, ctx, messages, BotCopy.askPhoneMsg); return
            }
            Step.TRACK_PHONE -> {
                val ph = BotText.ar2en(text).replace(Regex("\\D"), "")
                if (!PHONE_TRACK.matches(ph)) { bot(nextId, ctx, messages, BotCopy.badPhoneMsg); return }
                trackRun(ph); return
            }
            // Accepts any text as the name, cut to 60 characters.
            Step.NAME -> { handName.value = text.take(60); step.value = Step.PHONE; bot(nextId, ctx, messages, BotCopy.askPhoneStage); return }
            Step.PHONE -> {
                val ph = BotText.ar2en(text).replace(Regex("\\D"), "")
                if (!PHONE_HANDOFF.matches(ph)) { bot(nextId, ctx, messages, BotCopy.badPhoneMsg); return }
                val name = handName.value.ifBlank { "عميل" }
                // Sends the last 30 messages as a JSON array of role/text objects with the handoff
                // request.
                val transcript = JsonArray(
                    messages.value.takeLast(30).map { buildJsonObject { put("role", if (it.fromUser) "user" else "bot"); put("text", it.text) } }
                ).toString()
                // A thrown error counts as a failed save and gets the generic WhatsApp link.
                val ok = runCatching { Api.insertHandoff(name, ph, picked.value, orderNo.value, transcript) }.getOrDefault(false)
                if (ok) bot(nextId, ctx, messages, BotCopy.savedOk(name, ph, data.value.settings["hours"]), link = BotCopy.waHandoff(handName.value, lastQ.value, lastProduct.value))
                else bot(nextId, ctx, messages, BotCopy.saveFailed, link = BotCopy.waGeneric)
                // Clears handoff and tracking state so the next input starts from HOME.
                step.value = Step.HOME; picked.value = null; handName.value = ""; orderNo.value = ""; chips.value = BotCopy.chipsAfterFallback
                return
            }
            Step.BUDGET -> {
                val b = parseBudget(text)
                // parseBudget returns 0.0 for input it cannot read, which keeps the chat in BUDGET
                // and asks again.
                if (b <= 0) { bot(nextId, ctx, messages, BotCopy.badBudgetMsg); return }
                budget.value = b
                askCat(step, nextId, ctx, messages, data, chips)
                return
            }
            Step.CAT -> {
                // A null category (no match, or the "any" option) means suggestions are not
                // limited to a category.
                catId.value = matchCat(data, t); step.value = Step.HOME
                suggest(budget, catId, nextId, ctx, messages, chips); return
            }
            else -> {}
        }

        // These exact strings are the offer chips' texts, so chip taps reach here before any
        // free-text matching.
        if (text == "أيوه كلموني") { step.value = Step.NAME; chips.value = emptyList(); bot(nextId, ctx, messages, BotCopy.askName); return }
        if (text == "لأ شكراً") { step.value = Step.HOME; bot(nextId, ctx, messages, BotCopy.handoffNoThanks); chips.value = BotCopy.chipsNoThanks; return }
        if (text == "كلموني على واتساب") { step.value = Step.NAME; chips.value = emptyList(); bot(nextId, ctx, messages, BotCopy.askName); return }

        // The order chip is honoured only while product results are shown.
        if (step.value == Step.RESULTS && text == "عايز أطلب ده") {
            offerHandoff(nextId, ctx, messages, chips, BotCopy.offerHandoffOrder); return
        }

        // A governorate found in the shipping rates wins over tracking words and canned replies.
        if (BotEngine.govHit(text, data.value.rates) != null) {
            bot(nextId, ctx, messages, BotEngine.shipText(text, data.value.rates, data.value.deliv)); return
        }
        if (t.contains(TRACK_WORDS)) { trackAsk(step, nextId, ctx, messages, chips); return }

        val canned = BotEngine.matchCanned(text, data.value.canned)
        if (canned != null) {
            val tn = BotText.norm(canned.title)
            // A canned entry whose title mentions tracking starts the tracking flow instead of
            // sending its reply.
            if (tn.contains("تتبع")) { trackAsk(step, nextId, ctx, messages, chips); return }
            if ((tn + " " + BotText.norm(canned.reply)).contains(SHIP_WORDS)) {
                bot(nextId, ctx, messages, BotEngine.shipText(text, data.value.rates, data.value.deliv))
            } else bot(nextId, ctx, messages, canned.reply)
            chips.value = BotCopy.chipsAfterCanned
            return
        }

        val hits = runCatching { BotEngine.findProduct(text) }.getOrDefault(emptyList())
        if (hits.isEmpty()) {
            if (t.contains(WANTS)) { askBudget(step, nextId, ctx, messages, chips); return }
            // misses is reset only after a handoff offer or a new chat, so any two unmatched
            // inputs since then trigger the offer.
            misses.value++
            if (misses.value >= 2) { misses.value = 0; offerHandoff(nextId, ctx, messages, chips, BotCopy.handoffAsk); return }
            bot(nextId, ctx, messages, BotCopy.notUnderstood)
            chips.value = BotCopy.chipsAfterFallback
            return
        }
        // The query shown in the intro is the extracted search terms, or the raw text when none
        // are found.
        showProducts(step, lastProduct, picked, nextId, ctx, messages, chips, hits, BotEngine.terms(text).joinToString(" ").ifBlank { text })
    }

    fun send(text: String) {
        val raw = text.trim()
        // Ignores blank input and anything sent while an earlier answer is still running.
        if (raw.isEmpty() || busy.value) return
        addMessage(ctx, messages, nextId, ChatMessage(nextId.value, true, raw))
        // Order numbers and phone numbers typed during tracking are not kept as the last question
        // sent with a handoff.
        if (step.value != Step.TRACK_NO && step.value != Step.TRACK_PHONE) lastQ.value = raw.take(120)
        scope.launch {
            busy.value = true
            try {
                var waited = 0L
                // Waits in 100 ms steps for at most 15000 ms, then answers with whatever data is
                // loaded.
                while (!ready.value && waited < 15000) { delay(100); waited += 100 }
                answer(raw)
            } catch (_: Exception) {
                // Any exception from answer() produces the generic error reply; busy is reset in
                // every case.
                bot(nextId, ctx, messages, BotCopy.trackError)
            } finally { busy.value = false }
        }
    }

    fun newChat() {
        // Clears storage first so the new greeting is the first saved message, with ids starting
        // again at 1.
        ChatStore.clear(ctx); messages.value = emptyList(); nextId.value = 1L
        step.value = Step.HOME; misses.value = 0; picked.value = null; chips.value = BotCopy.chipsHome
        bot(nextId, ctx, messages, BotCopy.homeIntro)
    }

    // send is passed in two callback slots of ChatScreen.
    ChatScreen(messages.value, chips.value, ::send, onProduct, ::openWa, onBack, ::send, ::newChat, busy.value)
}

private fun addMessage(ctx: android.content.Context, messages: MutableState<List<ChatMessage>>, nextId: MutableState<Long>, m: ChatMessage) {
    // Each call writes the whole list; ChatStore keeps only its last 100 entries.
    val updated = messages.value + m
    // Taking the max keeps nextId ahead of the added id, so the next message gets a fresh one.
    messages.value = updated; nextId.value = maxOf(nextId.value, m.id + 1)
    ChatStore.save(ctx, updated)
}

private fun bot(nextId: MutableState<Long>, ctx: android.content.Context, messages: MutableState<List<ChatMessage>>, text: String, products: List<ChatProduct> = emptyList(), link: String? = null) {
    // Bot text goes through BotText.clean before it is stored and shown.
    addMessage(ctx, messages, nextId, ChatMessage(nextId.value, false, BotText.clean(text), products, link))
}

private fun cards(ps: List<Product>): List<ChatProduct> =
    ps.map { ChatProduct(it.id, BotText.clean(it.name), it.images.firstOrNull(), it.sellingPrice) }

private fun offerHandoff(nextId: MutableState<Long>, ctx: android.content.Context, messages: MutableState<List<ChatMessage>>, chips: MutableState<List<String>>, text: String) {
    bot(nextId, ctx, messages, text); chips.value = BotCopy.chipsOffer
}

private fun askBudget(step: MutableState<Step>, nextId: MutableState<Long>, ctx: android.content.Context, messages: MutableState<List<ChatMessage>>, chips: MutableState<List<String>>) {
    step.value = Step.BUDGET; bot(nextId, ctx, messages, BotCopy.askBudgetMsg); chips.value = BotCopy.chipsBudget
}

private fun askCat(step: MutableState<Step>, nextId: MutableState<Long>, ctx: android.content.Context, messages: MutableState<List<ChatMessage>>, data: MutableState<ChatData>, chips: MutableState<List<String>>) {
    step.value = Step.CAT; bot(nextId, ctx, messages, BotCopy.askCatMsg)
    // Offers each non-blank category title, then the "any" option last.
    chips.value = data.value.cats.map { it.title }.filter { it.isNotBlank() } + BotCopy.catAny
}

private fun trackAsk(step: MutableState<Step>, nextId: MutableState<Long>, ctx: android.content.Context, messages: MutableState<List<ChatMessage>>, chips: MutableState<List<String>>) {
    step.value = Step.TRACK_NO; bot(nextId, ctx, messages, BotCopy.trackAskMsg); chips.value = emptyList()
}

private suspend fun showProducts(step: MutableState<Step>, lastProduct: MutableState<String?>, picked: MutableState<String?>, nextId: MutableState<Long>, ctx: android.content.Context, messages: MutableState<List<ChatMessage>>, chips: MutableState<List<String>>, hits: List<Product>, query: String) {
    // Requires a non-empty list; answer() calls this only after checking that. The first hit
    // becomes the product used for a handoff.
    step.value = Step.RESULTS; lastProduct.value = hits[0].name; picked.value = hits[0].id
    if (hits.size == 1) bot(nextId, ctx, messages, BotCopy.oneProduct(BotText.clean(hits[0].name), BotText.money(hits[0].sellingPrice)), cards(hits))
    else bot(nextId, ctx, messages, BotCopy.searchIntro(hits.size, query), cards(hits.take(4)))
    chips.value = BotCopy.chipsResults
}

/* ميزانيات مفهومة بس (0.001 <= n <= 99,999)؛ "اقل" = أول رقم، "اكتر/اكثر" = من غير حد. */
internal fun parseBudget(raw: String): Double {
    val t = BotText.norm(BotText.ar2en(raw))
    // Numbers outside 0.001..99999 are dropped, so an input of only 150000 gives 0.0 and a retry.
    // Examples: a "less" word with 300 gives 300, a "more" word gives 100000 (no limit), and 200
    // and 500 give 500.
    val nums = Regex("[0-9]+(\\.[0-9]+)?").findAll(t).mapNotNull { it.value.toDoubleOrNull() }
        .filter { it in 0.001..99999.0 }.toList()
    if (nums.isEmpty()) return 0.0
    return when {
        t.contains("اقل") -> nums[0]
        t.contains("اكتر") || t.contains("اكثر") -> 100000.0
        nums.size > 1 -> maxOf(nums[0], nums[1])
        else -> nums[0]
    }
}

/**
 * Returns the id of the last category whose normalized title equals the input or appears in it.
 * The "any" option returns null even when a title matched. With no match, it falls back to any
 * title word longer than two characters found in the input, again keeping the last match.
 */
internal fun matchCat(data: MutableState<ChatData>, catNorm: String): String? {
    var hit: Category? = null
    for (c in data.value.cats) { val t = BotText.norm(c.title); if (t.isNotEmpty() && (t == catNorm || catNorm.contains(t))) hit = c }
    if (catNorm.contains(BotText.norm(BotCopy.catAny)) || catNorm == "اي") return null
    if (hit == null && catNorm.length > 1) {
        for (c in data.value.cats) {
            val words = BotText.norm(c.title).split(" ")
            if (words.any { it.length > 2 && catNorm.contains(it) }) hit = c
        }
    }
    return hit?.id
}

/**
 * Returns only in-stock products, at most 60, best sellers first by default; a failed call gives
 * an empty list.
 */
private suspend fun productsFor(maxPrice: Double, catId: String?, order: String = "sold_count.desc"): List<Product> =
    runCatching {
        Api.products(
            categoryId = catId, limit = 60,
            order = order,
            inStockOnly = true,
            maxPrice = if (maxPrice in 0.001..99999.0) maxPrice else null,
        )
    }.getOrDefault(emptyList())

private suspend fun suggest(budget: MutableState<Double>, catId: MutableState<String?>, nextId: MutableState<Long>, ctx: android.content.Context, messages: MutableState<List<ChatMessage>>, chips: MutableState<List<String>>) {
    val b = budget.value
    // A budget of 100000 or more (the "more than" case) becomes 0.0, which productsFor treats as
    // no limit.
    val hits = productsFor(if (b >= 100000) 0.0 else b, catId.value)
    if (hits.isNotEmpty()) {
        // At most three suggestions are shown, followed by the handoff offer.
        val shown = hits.take(3)
        bot(nextId, ctx, messages, BotCopy.suggestIntro(if (b >= 100000) null else b), cards(shown))
        offerHandoff(nextId, ctx, messages, chips, BotCopy.offerHandoffSuggest)
        return
    }
    bot(nextId, ctx, messages, BotCopy.noInBudget)
    // When nothing fits the budget, the same category is queried again with no price limit, sorted
    // by price ascending.
    val cheapest = productsFor(0.0, catId.value, "selling_price.asc")
    // The three lowest-priced products, cheapest first.
    if (cheapest.isNotEmpty()) bot(nextId, ctx, messages, BotCopy.cheapestPrefix, cards(cheapest.take(3)))
    // The handoff is offered even when the category has no products at all.
    offerHandoff(nextId, ctx, messages, chips, BotCopy.offerHandoffEmpty)
}

/* سجل الشات محلياً: آخر 100 رسالة كـ JSON في SharedPreferences. */
object ChatStore {
    private const val PREFS = "drarerel_chat"
    private const val KEY = "messages"
    private const val MAX = 100

    /** بيانات ناقصة أو بايظة = سجل فاضي. */
    fun load(ctx: Context): List<ChatMessage> {
        // A missing key returns an empty list without trying to decode.
        val raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null) ?: return emptyList()
        // Data that fails to decode is treated as an empty history instead of causing a crash.
        return runCatching { Api.json.decodeFromString(ListSerializer(ChatMessage.serializer()), raw) }.getOrDefault(emptyList())
    }

    fun save(ctx: Context, list: List<ChatMessage>) {
        // apply() writes in the background, so a load() right after save() in another process may
        // not see the change.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY, Api.json.encodeToString(ListSerializer(ChatMessage.serializer()), list.takeLast(MAX))).apply()
    }

    fun clear(ctx: Context) {
        // Removes only the messages key; other entries in the same preferences file are kept.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY).apply()
    }
}
