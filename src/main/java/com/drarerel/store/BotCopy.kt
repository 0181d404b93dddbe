/*
 * Holds every reply sentence, chip label list and WhatsApp pre-filled fragment the bot can show,
 * as a stateless object. Fixed replies are constants and label sets are lists. The few functions
 * only splice their arguments into Arabic templates. Its only outside call is BotText.money, which
 * suggestIntro uses to format a positive budget.
 */
package com.drarerel.store

/**
 * Every user-facing sentence the native bot can produce, in one place.
 */
object BotCopy {
    // ─── Greeting & errors ────────────────────────────────────────────────
    const val homeIntro =
        "أهلا بيك في الفتاح 👋\n" +
            "أنا المساعد، أقدر أساعدك في الشحن والاسترجاع وتتبع الطلب، " +
            "أو أرشحلك منتجات في حدود ميزانيتك."
    /**
     * Fallback reply. It points the user back to the topics the bot covers: a product by name,
     * shipping, returns and order tracking.
     */
    const val notUnderstood =
        "مش متأكد إني فهمت. ممكن تسألني عن منتج بالاسم، " +
            "أو عن الشحن والاسترجاع وتتبع الطلب."

    /**
     * Label for an unrestricted category choice. It is kept with the greetings rather than with
     * the chip lists.
     */
    const val catAny = "أي حاجة"

    // ─── Hand-off copy ────────────────────────────────────────────────────
    const val handoffAsk = "السؤال ده محتاج حد من الفريق. تحب نكلمك؟"

    /** Reply to "لأ شكراً" after a hand-off offer. */
    const val handoffNoThanks = "تمام، لو احتجت حاجة أنا هنا."

    /**
     * The three hand-off offers differ only by context: after an empty result, around an order,
     * and after suggestions. Each can pair with chipsOffer.
     */
    const val offerHandoffEmpty = "عايز حد يكلمك يساعدك في الاختيار؟"
    const val offerHandoffOrder = "تحب نكلمك نأكد الطلب؟"
    const val offerHandoffSuggest = "عايز حد يكلمك بخصوص حاجة من دي؟"

    // ─── Recommend-by-budget copy ─────────────────────────────────────────
    const val cheapestPrefix = "أرخص حاجة عندنا في القسم ده:"
    const val askBudgetMsg = "تمام. ميزانيتك كام؟"

    // ─── Lead capture copy ────────────────────────────────────────────────
    const val askCatMsg = "تحب في أنهي قسم؟"
    const val askPhoneMsg = "والموبايل اللي اتطلب بيه؟"
    const val askName = "اسمك ايه؟"
    const val askPhone = "وموبايلك كام؟"
    /**
     * This prompt and badPhoneMsg both state the 11-digit, starts-with-01 rule, so change them
     * together if phone validation changes.
     */
    const val askPhoneStage = "رقم موبايلك؟ (11 رقم يبدأ بـ 01)"
    const val badPhoneMsg = "الرقم مش مظبوط. اكتب 11 رقم يبدأ بـ 01."
    /**
     * The example figure 500 shows the plain-digits format expected for a budget.
     */
    const val badBudgetMsg = "اكتب الميزانية بالأرقام، مثلا 500."
    const val savedThanks = "تمام، سجلت طلبك والفريق هيكلمك في أقرب وقت."
    const val saveFailed = "حصلت مشكلة في التسجيل. كلمنا على واتساب وهنساعدك فوراً."

    // ─── Track copy ───────────────────────────────────────────────────────
    const val trackAskMsg = "اكتب رقم الطلب زي ما وصلك، مثال ELF-1014."
    /**
     * Accepts both the bare number and the prefixed form, matching the ELF-1014 example in
     * trackAskMsg, so keep the two in step.
     */
    const val badOrderMsg = "رقم الطلب أرقام بس، مثال 1014 أو ELF-1014."
    const val trackError =
        "مش قادر أجيب الطلب دلوقتي. جرب صفحة تتبع الطلب أو كلمنا على واتساب."
    /**
     * The not-found reply names both the order number and the phone, because a lookup that misses
     * on either pair ends here.
     */
    const val trackNotFound =
        "مفيش طلب بالرقم والموبايل دول. اتأكد منهم وجرب تاني، أو كلمنا على واتساب."

    // ─── Search results copy ──────────────────────────────────────────────
    fun searchIntro(n: Int, term: String) = "لقيت $n نتيجة لـ «$term»:"

    /**
     * price is inserted as given and followed by the currency letter, so oneProduct("X", "250")
     * reads "... X بـ 250 ج ...".
     */
    fun oneProduct(name: String, price: String) = "لقيتلك $name بـ $price ج، ومتوفر دلوقتي."

    // ─── Chip label sets ──────────────────────────────────────────────────
    val chipsHome = listOf(
        "عايز أشتري حاجة", "الشحن والتوصيل", "الاسترجاع", "تتبع الطلب", "الدفع",
    )
    val chipsResults = listOf("عايز أطلب ده", "فيه حاجة تانية؟", "الشحن كام؟")
    /**
     * These budget ranges are display text only; turning a tapped label into numbers happens
     * outside this object.
     */
    val chipsBudget = listOf("أقل من 300", "300 - 600", "600 - 1000", "أكتر من 1000")
    const val noInBudget = "مفيش منتجات بالسعر ده في القسم ده دلوقتي."
    val chipsAfterFallback = listOf("عايز أشتري حاجة", "تتبع الطلب", "الشحن والتوصيل")
    /**
     * The first label accepts a hand-off offer; the second is the refusal that handoffNoThanks
     * answers.
     */
    val chipsOffer = listOf("أيوه كلموني", "لأ شكراً")
    val chipsAfterCanned = listOf("عايز أشتري حاجة", "كلموني على واتساب")
    val chipsNoThanks = listOf("عايز أشتري حاجة", "الشحن والتوصيل")

    // ─── "Searching…" message ─────────────────────────────────────────────
    const val searchingMsg = "بندور على الطلب…"

    // ─── WhatsApp pre-filled message fragments ────────────────────────────
    const val waGeneric = "مرحبا، عايز أستفسر"

    /**
     * orderNo is inserted verbatim, with no null or blank handling, unlike waAsk.
     */
    fun waTrack(orderNo: String) = "مرحبا، عايز أتابع طلبي $orderNo"

    /** A null order number leaves the clause empty. */
    fun waAsk(orderNo: String?) = "مرحبا، عايز أسأل عن طلبي ${orderNo ?: ""}"

    /**
     * Heading above the recommendations; a positive budget is named and
     * formatted with [BotText.money].
     */
    fun suggestIntro(budget: Double?) =
        if (budget != null && budget > 0.0) "دي أحسن اختيارات في حدود ${BotText.money(budget)} ج:"
        else "دي أحسن اختيارات في حدود القسم:"

    /** Lead-save confirmation; non-blank `hours` is appended as a second line. */
    fun savedOk(name: String, phone: String, hours: String?): String =
        "تم ✅ سجلنا طلبك يا $name، هنكلمك على $phone في أقرب وقت." +
            (hours?.takeIf { it.isNotBlank() }?.let { "\n$it" } ?: "")

    /** Hand-off message; the question and product clauses appear only when non-blank. */
    fun waHandoff(name: String?, lastQ: String?, productName: String?): String =
        buildString {
            // A null name becomes an empty string, so the greeting and the store clause are always
            // present.
            append("مرحبا، أنا ").append(name ?: "")
            append(" من موقع الفتاح")
            // isNullOrBlank skips whitespace-only questions, but a question that passes is
            // appended untrimmed. For example, waHandoff(null, null, "P") ends with " (بخصوص: P)"
            // and has no question clause.
            if (!lastQ.isNullOrBlank()) append(". سؤالي: ").append(lastQ)
            if (!productName.isNullOrBlank()) append(" (بخصوص: ").append(productName).append(")")
        }
}
