/*
 * Stand-in for the hosted PostgREST + edge-functions backend that the app's `Api` object talks to.
 *
 * One small HTTP server (JDK com.sun.net.httpserver, loopback only) seeded from stubs/seed.json:
 *  - GET  /rest/v1/<table>           PostgREST reads (select with embeds, filters, or, order, limit, offset)
 *  - POST /rest/v1/handoffs, /rest/v1/push_tokens[?on_conflict=token]
 *  - POST /rest/v1/rpc/<name>        get_live_deals, track_order, referral_code_for, public_reviews,
 *                                    review_summaries, save_abandoned_cart, recover_abandoned_cart,
 *                                    set_push_muted, register_push_token, validate_coupon
 *  - POST /functions/v1/<name>       create-order, discount-quote, customer-account, product-reviews, analytics
 * Everything is kept in memory; reset() reloads the seed. Written from the app's client calls only.
 */
package stubs

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.OffsetDateTime
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull

object StubBackend {
    /** The anon key every request must carry in its `apikey` header. */
    val key: String = System.getProperty("backend.key") ?: "stub-anon-key"

    /** One logged request. toString() gives "METHOD /path". */
    data class Call(val method: String, val path: String, val query: String, val body: String) {
        override fun toString() = "$method $path"
    }

    private val lock = Any()
    private val tables = HashMap<String, MutableList<JsonObject>>()
    private val log = CopyOnWriteArrayList<Call>()
    private val rnd = SecureRandom()
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null

    /** Port the server is bound to, or -1 when stopped. */
    @Volatile var port: Int = -1
        private set
    val baseUrl: String get() = "http://127.0.0.1:$port"

    /** Request log, "METHOD /path" (no query), in arrival order. */
    val calls: List<String> get() = log.map { it.toString() }
    /** Full request log with the raw query and body. */
    val requests: List<Call> get() = log.toList()

    fun portFromUrl(url: String): Int {
        val u = URI(url)
        return if (u.port != -1) u.port else if (u.scheme.equals("https", true)) 443 else 80
    }

    /** Starts the server (idempotent when already running on [port]); loads the seed on first start. */
    @Synchronized
    fun start(port: Int = portFromUrl(System.getProperty("backend.url") ?: "http://127.0.0.1:54321")): StubBackend {
        if (server != null) {
            if (this.port == port || port == 0) return this
            stop()
        }
        synchronized(lock) { if (tables.isEmpty()) loadSeed() }
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 64)
        val ex = Executors.newFixedThreadPool(8) { r -> Thread(r, "stub-backend").apply { isDaemon = true } }
        s.executor = ex
        s.createContext("/") { handle(it) }
        s.start()
        server = s; pool = ex; this.port = s.address.port
        return this
    }

    @Synchronized
    fun stop() {
        server?.stop(0); pool?.shutdownNow()
        server = null; pool = null; port = -1
    }

    /** Reloads the seed data, drops everything stored (orders, accounts, tokens…) and clears the log. */
    fun reset() {
        synchronized(lock) { loadSeed() }
        log.clear()
    }

    /** Snapshot of a table's rows (orders, handoffs, push_tokens, analytics_events, abandoned_carts, reviews, stock_alerts, customers, sessions…). */
    fun rows(table: String): List<JsonObject> = synchronized(lock) { tables[table]?.toList() ?: emptyList() }

    /** Test helper: inserts a row (id and created_at added when missing). */
    fun insert(table: String, row: JsonObject): JsonObject = synchronized(lock) { add(table, row) }

    /** Test helper: merges [patch] into every row of [table] matching [where]; returns the count. */
    fun update(table: String, where: (JsonObject) -> Boolean, patch: Map<String, Any?>): Int = synchronized(lock) {
        val l = t(table); var n = 0
        for (i in l.indices) if (where(l[i])) { l[i] = l[i].with(*patch.toList().toTypedArray()); n++ }
        n
    }

    /** Test helper: makes every access token expired, so the next authenticated call gets 401. */
    fun expireAccessTokens(): Int = update("sessions", { true }, mapOf("access_expires_at" to 0L))

    /** Test helper: moves an order to a supplier status (pending, preparing, shipped, available, declined1…). */
    fun setOrderStatus(shortId: String, safkaStatus: String): Boolean = synchronized(lock) {
        val o = t("orders").firstOrNull { it.str("short_id") == shortId } ?: return@synchronized false
        val now = iso(System.currentTimeMillis())
        val status = when (safkaStatus) {
            "available", "collected" -> "delivered"
            "declined1", "declined2" -> "canceled"
            "shipped", "printing", "preparing" -> "processing"
            else -> "pending"
        }
        val tl = (o["timeline"] as? JsonArray).orEmpty() + jo("key" to safkaStatus, "label" to statusAr(safkaStatus), "at" to now)
        replace("orders", o, o.with("safka_status" to safkaStatus, "status" to status, "timeline" to JsonArray(tl),
            "delivered_at" to (if (status == "delivered") now else o["delivered_at"]), "updated_at" to now))
        true
    }

    // ───────────────────────── seed ─────────────────────────

    private fun seedFile(): File {
        val candidates = listOfNotNull(System.getProperty("stub.seed"), "stubs/seed.json", "../stubs/seed.json")
        return candidates.map { File(it) }.firstOrNull { it.isFile }
            ?: error("stub seed not found (looked for ${candidates.joinToString()} from ${File(".").absolutePath})")
    }

    private val PRIVATE_TABLES = listOf("orders", "handoffs", "push_tokens", "analytics_events", "abandoned_carts",
        "reviews", "stock_alerts", "customers", "sessions", "referral_codes", "referral_rewards", "coupons", "deals")
    private val PUBLIC_TABLES = setOf("categories", "products", "offers", "bot_messages", "bot_settings",
        "store_settings", "shipping_rates", "app_config", "product_videos")

    private fun loadSeed() {
        val root = Json.parseToJsonElement(seedFile().readText()) as JsonObject
        val now = System.currentTimeMillis()
        tables.clear()
        for ((name, arr) in root) {
            if (name.startsWith("_")) continue
            tables[name] = (arr as JsonArray).map { relTimes(it, now) as JsonObject }.toMutableList()
        }
        for (n in PRIVATE_TABLES) tables.getOrPut(n) { mutableListOf() }
        // Seeded customers carry a plain "password"; keep only a salted hash of it.
        t("customers").replaceAll { c ->
            val pw = c.str("password") ?: return@replaceAll c
            val salt = hex(bytes(16))
            JsonObject(c - "password").with("salt" to salt, "password_hash" to hash(salt, pw))
        }
    }

    /** Strings "@now", "@now+3d", "@now-2h", "@now+30m" become ISO timestamps relative to load time. */
    private fun relTimes(e: JsonElement, now: Long): JsonElement = when (e) {
        is JsonObject -> JsonObject(e.mapValues { relTimes(it.value, now) })
        is JsonArray -> JsonArray(e.map { relTimes(it, now) })
        is JsonPrimitive -> {
            val m = if (e.isString) Regex("^@now(?:([+-])(\\d+)([smhd]))?$").matchEntire(e.content) else null
            if (m == null) e else {
                val (sign, n, unit) = m.destructured
                val ms = if (n.isEmpty()) 0L else n.toLong() * when (unit) { "s" -> 1000L; "m" -> 60_000L; "h" -> 3_600_000L; else -> 86_400_000L }
                JsonPrimitive(iso(if (sign == "-") now - ms else now + ms))
            }
        }
    }

    // ───────────────────────── http ─────────────────────────

    private class Resp(val code: Int, val body: JsonElement?)
    private class BadQuery(msg: String, val code: String = "PGRST100", val status: Int = 400) : Exception(msg)

    private fun handle(ex: HttpExchange) {
        try {
            val method = ex.requestMethod.uppercase()
            val path = ex.requestURI.path ?: "/"
            val rawQuery = ex.requestURI.rawQuery ?: ""
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            log.add(Call(method, path, rawQuery, body))
            val r = if (ex.requestHeaders.getFirst("apikey") != key) {
                Resp(401, jo("message" to "Invalid API key", "hint" to "Double check your apikey header."))
            } else try {
                synchronized(lock) { route(method, path, parseQuery(rawQuery), body, ex.requestHeaders) }
            } catch (e: BadQuery) {
                Resp(e.status, jo("code" to e.code, "message" to e.message, "details" to null, "hint" to null))
            }
            send(ex, r)
        } catch (e: Throwable) {
            runCatching { send(ex, Resp(500, jo("error" to (e.toString())))) }
        }
    }

    /**
     * PostgREST sends a Content-Range header on reads. This server never does, and it ignores
     * Range request headers and Prefer count options.
     */
    private fun send(ex: HttpExchange, r: Resp) {
        val bytes = r.body?.toString()?.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        if (bytes == null) ex.sendResponseHeaders(r.code, -1)
        else { ex.sendResponseHeaders(r.code, bytes.size.toLong()); ex.responseBody.use { it.write(bytes) } }
        ex.close()
    }

    private fun parseQuery(raw: String): List<Pair<String, String>> = raw.split('&').filter { it.isNotEmpty() }.map {
        val i = it.indexOf('=')
        val k = if (i < 0) it else it.substring(0, i)
        val v = if (i < 0) "" else it.substring(i + 1)
        URLDecoder.decode(k, Charsets.UTF_8) to URLDecoder.decode(v, Charsets.UTF_8)
    }

    private fun route(method: String, path: String, q: List<Pair<String, String>>, raw: String, h: Headers): Resp {
        val seg = path.trim('/').split('/')
        val isRest = seg.size >= 3 && seg[0] == "rest" && seg[1] == "v1"
        val isFn = seg.size == 3 && seg[0] == "functions" && seg[1] == "v1"
        if (method == "GET" && isRest && seg.size == 3) return restGet(seg[2], q)
        if (method == "POST" && (isRest || isFn)) {
            val body = if (raw.isBlank()) JsonObject(emptyMap()) else
                runCatching { Json.parseToJsonElement(raw) }.getOrNull() ?: return Resp(400, jo("ok" to false, "error" to "invalid JSON body"))
            if (isRest && seg.size == 4 && seg[2] == "rpc") return rpc(seg[3], body as? JsonObject ?: JsonObject(emptyMap()))
            if (isRest && seg.size == 3) return restPost(seg[2], q, body, h.getFirst("Prefer").orEmpty())
            if (isFn) return function(seg[2], body as? JsonObject ?: return fail(400, "لازم الطلب يكون JSON object."))
        }
        return Resp(404, jo("error" to "not found", "method" to method, "path" to path))
    }

    // ───────────────────────── PostgREST reads ─────────────────────────

    private sealed class Sel {
        data class Col(val name: String, val alias: String) : Sel()
        data class Embed(val table: String, val alias: String, val inner: Boolean, val items: List<Sel>) : Sel()
    }

    private class W(val row: JsonObject, val emb: MutableMap<String, JsonElement>)

    /**
     * "and" sits in this set, so a top-level and=(...) filter is silently skipped here, while
     * PostgREST applies it.
     */
    private val RESERVED = setOf("select", "order", "limit", "offset", "or", "and", "on_conflict", "columns")
    /**
     * Only alias:name!hint(children) items parse. PostgREST also accepts casts such as col::text
     * and JSON paths such as col->key, which fail here with PGRST100.
     */
    private val SEL_RE = Regex("^(?:([A-Za-z_]\\w*):)?([A-Za-z_]\\w*|\\*)(?:!([A-Za-z_]\\w*))?(?:\\((.*)\\))?$", RegexOption.DOT_MATCHES_ALL)

    private fun restGet(table: String, params: List<Pair<String, String>>): Resp {
        val rows = tables[table] ?: throw BadQuery("relation \"public.$table\" does not exist", "42P01", 404)
        // Row-level security: anon sees nothing of the private tables.
        if (table !in PUBLIC_TABLES) return Resp(200, JsonArray(emptyList()))
        var select = "*"; var order: String? = null; var limit: Int? = null; var offset = 0
        val filters = mutableListOf<Pair<String, String>>(); val ors = mutableListOf<String>()
        for ((k, v) in params) when (k) {
            "select" -> select = v
            "order" -> order = v
            "limit" -> limit = v.toIntOrNull()?.takeIf { it >= 0 } ?: throw BadQuery("invalid limit: $v")
            "offset" -> offset = v.toIntOrNull()?.takeIf { it >= 0 } ?: throw BadQuery("invalid offset: $v")
            "or" -> ors += v
            in RESERVED -> {}
            else -> filters += k to v
        }
        val sel = parseSelect(select)
        checkCols(table, sel)
        val embeds = sel.filterIsInstance<Sel.Embed>()
        var ws = rows.map { r -> W(r, embeds.associate { it.alias to resolveEmbed(table, r, it) }.toMutableMap()) }
        for ((k, v) in filters) {
            if ('.' in k) {
                val alias = k.substringBefore('.'); val col = k.substringAfter('.')
                val e = embeds.firstOrNull { it.alias == alias } ?: throw BadQuery("'$alias' is not an embedded resource in this request", "PGRST108")
                checkCol(e.table, col)
                for (w in ws) when (val x = w.emb[alias]) {
                    is JsonObject -> if (!test(x[col], v)) w.emb[alias] = JsonNull
                    is JsonArray -> w.emb[alias] = JsonArray(x.filter { test((it as JsonObject)[col], v) })
                    else -> {}
                }
            } else {
                checkCol(table, k)
                ws = ws.filter { test(it.row[k], v) }
            }
        }
        for (e in embeds.filter { it.inner }) ws = ws.filter { val x = it.emb[e.alias]; x is JsonObject || (x is JsonArray && x.isNotEmpty()) }
        for (o in ors) {
            // Only flat column.operator.value terms on the top-level row work. A nested and(...)
            // or or(...) group, which PostgREST supports, is taken as a column name and fails with
            // 42703 whenever the table has rows.
            val terms = splitTop(o.trim().removePrefix("(").removeSuffix(")"))
            if (terms.isEmpty()) throw BadQuery("empty or=()")
            terms.forEach { checkCol(table, it.substringBefore('.')) }
            ws = ws.filter { w -> terms.any { term -> test(w.row[term.substringBefore('.')], term.substringAfter('.', "")) } }
        }
        if (order != null) ws = ws.sortedWith(orderBy(table, order))
        var out = ws.drop(offset)
        if (limit != null) out = out.take(limit)
        return Resp(200, JsonArray(out.map { project(it.row, sel, it.emb) }))
    }

    private fun splitTop(s: String): List<String> {
        val out = mutableListOf<String>(); val cur = StringBuilder(); var depth = 0; var quote = false
        for (c in s) {
            when {
                c == '"' -> { quote = !quote; cur.append(c) }
                !quote && c == '(' -> { depth++; cur.append(c) }
                !quote && c == ')' -> { depth--; cur.append(c) }
                !quote && c == ',' && depth == 0 -> { out += cur.toString(); cur.clear() }
                else -> cur.append(c)
            }
        }
        out += cur.toString()
        return out.map { it.trim() }.filter { it.isNotEmpty() }
    }

    private fun parseSelect(s: String): List<Sel> = splitTop(s).map { item ->
        val m = SEL_RE.matchEntire(item) ?: throw BadQuery("failed to parse select parameter ($item)", "PGRST100")
        val (alias, name, hint) = m.destructured
        val inner = m.groups[4]?.value
        if (inner != null) Sel.Embed(name, alias.ifEmpty { name }, hint == "inner", parseSelect(inner))
        else Sel.Col(name, alias.ifEmpty { name })
    }

    /**
     * Columns are the union of keys in the rows held right now. An empty table accepts any column
     * name, and a column absent from every row is rejected. PostgREST checks names against the
     * table schema instead.
     */
    private fun columns(table: String): Set<String> = tables[table].orEmpty().flatMap { it.keys }.toSet()

    private fun checkCol(table: String, col: String) {
        val cols = columns(table)
        if (cols.isNotEmpty() && col !in cols) throw BadQuery("column $table.$col does not exist", "42703")
    }

    private fun checkCols(table: String, sel: List<Sel>) {
        for (s in sel) when (s) {
            is Sel.Col -> if (s.name != "*") checkCol(table, s.name)
            is Sel.Embed -> {
                if (tables[s.table] == null) throw BadQuery("Could not find a relationship between '$table' and '${s.table}'", "PGRST200")
                checkCols(s.table, s.items.filterIsInstance<Sel.Col>())
            }
        }
    }

    /**
     * Relationships are guessed from table names ("categories" gives category_id, "orders" gives
     * order_id) rather than read from foreign-key constraints as PostgREST does. A key column
     * named any other way is not found.
     */
    private fun fkCol(table: String) = (if (table.endsWith("ies")) table.dropLast(3) + "y" else table.removeSuffix("s")) + "_id"

    /** To-one embed via `<singular>_id` on the parent; else to-many via `<parent singular>_id` on the child. */
    private fun resolveEmbed(parent: String, row: JsonObject, e: Sel.Embed): JsonElement {
        val target = t(e.table)
        val fk = fkCol(e.table)
        if (fk in columns(parent)) {
            val id = row.str(fk) ?: return JsonNull
            return target.firstOrNull { it.str("id") == id } ?: JsonNull
        }
        val back = fkCol(parent)
        if (back in columns(e.table)) return JsonArray(target.filter { it.str(back) != null && it.str(back) == row.str("id") })
        throw BadQuery("Could not find a relationship between '$parent' and '${e.table}'", "PGRST200")
    }

    private fun project(row: JsonObject, items: List<Sel>, emb: Map<String, JsonElement>?): JsonObject {
        val m = LinkedHashMap<String, JsonElement>()
        for (it in items) when (it) {
            is Sel.Col -> if (it.name == "*") m.putAll(row) else m[it.alias] = row[it.name] ?: JsonNull
            is Sel.Embed -> m[it.alias] = when (val x = emb?.get(it.alias)) {
                is JsonObject -> project(x, it.items, null)
                is JsonArray -> JsonArray(x.map { r -> project(r as JsonObject, it.items, null) })
                else -> JsonNull
            }
        }
        return JsonObject(m)
    }

    /** One PostgREST condition such as `eq.5`, `in.(a,b)`, `ilike.*x*`, `not.is.null` against a value. */
    private fun test(v: JsonElement?, expr: String): Boolean {
        var e = expr; var neg = false
        if (e.startsWith("not.")) { neg = true; e = e.substring(4) }
        val op = e.substringBefore('.'); val arg = e.substringAfter('.', "")
        if (op == "is") {
            val r = when (arg.lowercase()) {
                "null" -> v == null || v is JsonNull
                "true" -> (v as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull == true
                "false" -> (v as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull == false
                else -> throw BadQuery("invalid is. value: $arg")
            }
            return r != neg
        }
        // SQL semantics: any comparison with NULL (or a non-scalar) is not true, negated or not.
        val p = v as? JsonPrimitive
        if (p == null || p is JsonNull) {
            // These are the only operators here. PostgREST's others, such as cs, cd, ov, fts,
            // match and isdistinct, are rejected with PGRST100.
            if (op !in setOf("eq", "neq", "gt", "gte", "lt", "lte", "in", "like", "ilike")) throw BadQuery("unknown operator: $op")
            return false
        }
        val r = when (op) {
            "eq" -> cmp(p, arg) == 0
            "neq" -> cmp(p, arg) != 0
            "gt" -> cmp(p, arg) > 0
            "gte" -> cmp(p, arg) >= 0
            "lt" -> cmp(p, arg) < 0
            "lte" -> cmp(p, arg) <= 0
            "in" -> {
                if (!arg.startsWith("(") || !arg.endsWith(")")) throw BadQuery("in. needs a (list)")
                splitTop(arg.drop(1).dropLast(1)).any { cmp(p, it.removeSurrounding("\"")) == 0 }
            }
            "like", "ilike" -> likeRegex(arg, op == "ilike").matches(p.content)
            else -> throw BadQuery("unknown operator: $op")
        }
        return r != neg
    }

    private fun likeRegex(pattern: String, ci: Boolean): Regex {
        val sb = StringBuilder()
        for (c in pattern) when (c) {
            '*', '%' -> sb.append(".*")
            '_' -> sb.append('.')
            else -> sb.append(Regex.escape(c.toString()))
        }
        val opts = mutableSetOf(RegexOption.DOT_MATCHES_ALL)
        if (ci) opts += RegexOption.IGNORE_CASE
        return Regex(sb.toString(), opts)
    }

    /** Compares a stored scalar with a query argument: numbers as numbers, booleans as booleans. */
    private fun cmp(p: JsonPrimitive, arg: String): Int {
        if (!p.isString) {
            p.booleanOrNull?.let { b ->
                val a = arg.lowercase().toBooleanStrictOrNull() ?: throw BadQuery("invalid input syntax for type boolean: \"$arg\"", "22P02")
                return b.compareTo(a)
            }
            p.doubleOrNull?.let { d ->
                val a = arg.toDoubleOrNull() ?: throw BadQuery("invalid input syntax for type numeric: \"$arg\"", "22P02")
                return d.compareTo(a)
            }
        }
        return p.content.compareTo(arg)
    }

    private fun orderBy(table: String, spec: String): Comparator<W> {
        val terms = spec.split(',').map { it.trim() }.filter { it.isNotEmpty() }.map { term ->
            val parts = term.split('.')
            checkCol(table, parts[0])
            val desc = parts.drop(1).any { it == "desc" }
            val nullsFirst = when { "nullsfirst" in parts -> true; "nullslast" in parts -> false; else -> desc }
            Triple(parts[0], desc, nullsFirst)
        }
        return Comparator { a, b ->
            for ((col, desc, nullsFirst) in terms) {
                val x = a.row[col]?.takeIf { it !is JsonNull }; val y = b.row[col]?.takeIf { it !is JsonNull }
                val c = when {
                    x == null && y == null -> 0
                    x == null -> if (nullsFirst) -1 else 1
                    y == null -> if (nullsFirst) 1 else -1
                    else -> cmpEl(x, y).let { if (desc) -it else it }
                }
                if (c != 0) return@Comparator c
            }
            0
        }
    }

    private fun cmpEl(a: JsonElement, b: JsonElement): Int {
        val pa = a as? JsonPrimitive; val pb = b as? JsonPrimitive
        if (pa != null && pb != null && !pa.isString && !pb.isString) {
            val ba = pa.booleanOrNull; val bb = pb.booleanOrNull
            if (ba != null && bb != null) return ba.compareTo(bb)
            val da = pa.doubleOrNull; val db = pb.doubleOrNull
            if (da != null && db != null) return da.compareTo(db)
        }
        return (pa?.content ?: a.toString()).compareTo(pb?.content ?: b.toString())
    }

    // ───────────────────────── PostgREST writes ─────────────────────────

    private fun restPost(table: String, q: List<Pair<String, String>>, body: JsonElement, prefer: String): Resp {
        if (tables[table] == null) throw BadQuery("relation \"public.$table\" does not exist", "42P01", 404)
        if (table != "handoffs" && table != "push_tokens")
            return Resp(403, jo("code" to "42501", "message" to "new row violates row-level security policy for table \"$table\""))
        val input = when (body) {
            is JsonObject -> listOf(body)
            is JsonArray -> body.map { it as? JsonObject ?: throw BadQuery("rows must be objects") }
            else -> throw BadQuery("body must be an object or array")
        }
        val conflict = q.firstOrNull { it.first == "on_conflict" }?.second
        val merge = prefer.contains("resolution=merge-duplicates")
        val out = mutableListOf<JsonObject>()
        for (row in input) {
            if (table == "handoffs") {
                if (row.str("phone").isNullOrBlank() || row.str("chat") == null)
                    throw BadQuery("null value in column violates not-null constraint", "23502")
                out += add(table, row)
            } else {
                val token = row.str("token")?.takeIf { it.isNotBlank() } ?: throw BadQuery("null value in column \"token\" violates not-null constraint", "23502")
                val old = t(table).firstOrNull { it.str("token") == token }
                out += when {
                    old == null -> add(table, JsonObject(mapOf("muted" to JsonPrimitive(false)) + row).with("updated_at" to iso(System.currentTimeMillis())))
                    conflict == "token" && merge -> replace(table, old, old.with(*row.toList().toTypedArray(), "updated_at" to iso(System.currentTimeMillis())))
                    conflict == "token" -> old
                    else -> return Resp(409, jo("code" to "23505", "message" to "duplicate key value violates unique constraint \"push_tokens_token_key\""))
                }
            }
        }
        return if (prefer.contains("return=representation")) Resp(201, JsonArray(out)) else Resp(201, null)
    }

    // ───────────────────────── RPCs ─────────────────────────

    private fun rpc(name: String, a: JsonObject): Resp = when (name) {
        "get_live_deals" -> Resp(200, JsonArray(liveDeals().map { (d, p) ->
            jo("offer_id" to d.str("id"), "product_id" to p.str("id"), "deal_price" to d.num("deal_price"),
                "original_price" to p.num("selling_price"), "ends_at" to d["ends_at"])
        }))
        "track_order" -> {
            val o = findOrder(a.str("p_short_id"), a.str("p_phone"))
            Resp(200, if (o == null) jo("found" to false) else jo(
                "found" to true, "short_id" to o.str("short_id"), "status" to o.str("status"),
                "safka_status" to o.str("safka_status"), "safka_status_ar" to statusAr(o.str("safka_status")),
                "rejection_label" to (if (o.str("status") == "canceled") "ملغي" else null),
                "total" to o.num("total"), "items_count" to items(o).sumOf { it.num("qty")?.toInt() ?: 0 },
                "created_at" to o.str("created_at")))
        }
        "referral_code_for" -> {
            val o = findOrder(a.str("p_short_id"), a.str("p_phone"))
            Resp(200, if (o == null) jo("found" to false, "enabled" to referralEnabled()) else referralInfo(normPhone(o.str("phone1"))))
        }
        "public_reviews" -> {
            val pid = a.str("p_product_id") ?: throw BadQuery("missing p_product_id")
            val lim = (a.num("p_limit") ?: 10.0).toInt().coerceIn(1, 50)
            val approved = t("reviews").filter { it.str("product_id") == pid && it.str("status") == "approved" }
                .sortedByDescending { it.str("created_at") }
            val sum = summary(pid)
            Resp(200, jo("product_id" to pid, "average" to sum.first, "count" to sum.second,
                "summary" to jo("average" to sum.first, "count" to sum.second,
                    "distribution" to (1..5).associate { s -> "$s" to approved.count { it.num("rating")?.toInt() == s } }),
                "reviews" to approved.take(lim).map {
                    jo("id" to it.str("id"), "rating" to it.num("rating")?.toInt(), "comment" to (it.str("comment") ?: ""),
                        "author" to it.str("author"), "stage" to it.str("stage"), "reply" to it["reply"], "created_at" to it.str("created_at"))
                }))
        }
        "review_summaries" -> {
            val ids = (a["p_product_ids"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content }?.distinct()
                ?: throw BadQuery("missing p_product_ids")
            Resp(200, JsonArray(ids.mapNotNull { id ->
                val (avg, n) = summary(id)
                if (n == 0) null else jo("product_id" to id, "average" to avg, "count" to n)
            }))
        }
        "save_abandoned_cart" -> {
            val session = a.str("p_session")?.takeIf { it.isNotBlank() } ?: throw BadQuery("missing p_session")
            val now = iso(System.currentTimeMillis())
            val row = jo("session" to session, "name" to a.str("p_name"), "phone" to a.str("p_phone"),
                "items" to (a["p_items"] ?: JsonArray(emptyList())), "total" to a.num("p_total"), "recovered" to false, "updated_at" to now)
            val old = t("abandoned_carts").firstOrNull { it.str("session") == session }
            if (old == null) add("abandoned_carts", row) else replace("abandoned_carts", old, old.with(*row.toList().toTypedArray()))
            Resp(200, JsonPrimitive(true))
        }
        "recover_abandoned_cart" -> {
            val session = a.str("p_session") ?: throw BadQuery("missing p_session")
            val n = t("abandoned_carts").count { it.str("session") == session }
            update("abandoned_carts", { it.str("session") == session }, mapOf("recovered" to true, "recovered_at" to iso(System.currentTimeMillis())))
            Resp(200, JsonPrimitive(n > 0))
        }
        "set_push_muted" -> {
            val token = a.str("p_token")?.takeIf { it.isNotBlank() } ?: throw BadQuery("missing p_token")
            val muted = a.flag("p_muted") ?: throw BadQuery("missing p_muted")
            val old = t("push_tokens").firstOrNull { it.str("token") == token }
            val now = iso(System.currentTimeMillis())
            if (old == null) add("push_tokens", jo("token" to token, "platform" to "android", "muted" to muted, "updated_at" to now))
            else replace("push_tokens", old, old.with("muted" to muted, "updated_at" to now))
            Resp(200, JsonPrimitive(true))
        }
        "register_push_token" -> {
            val token = a.str("p_token")?.takeIf { it.isNotBlank() } ?: throw BadQuery("missing p_token")
            val phone = a.str("p_phone")?.let { normPhone(it) }?.takeIf { it.isNotEmpty() }
            val old = t("push_tokens").firstOrNull { it.str("token") == token }
            val now = iso(System.currentTimeMillis())
            if (old == null) add("push_tokens", jo("token" to token, "platform" to "android", "phone" to phone, "muted" to false, "updated_at" to now))
            else replace("push_tokens", old, old.with("phone" to (phone ?: old.str("phone")), "updated_at" to now))
            Resp(200, JsonPrimitive(true))
        }
        "validate_coupon" -> {
            val code = a.str("p_code").orEmpty().trim()
            val total = a.num("p_items_total") ?: 0.0
            val pids = (a["p_product_ids"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content }.orEmpty()
            val phones = listOfNotNull(a.str("p_phone")?.let { normPhone(it) }?.takeIf { it.isNotEmpty() })
            val c = evalCode(code, total, pids, phones)
            Resp(200, jo("valid" to c.valid, "kind" to c.kind, "value" to c.value, "discount" to c.discount, "reason" to c.reason))
        }
        else -> Resp(404, jo("code" to "PGRST202", "message" to "Could not find the function public.$name in the schema cache"))
    }

    // ───────────────────────── edge functions ─────────────────────────

    private fun fail(code: Int, msg: String, vararg extra: Pair<String, Any?>) = Resp(code, jo("ok" to false, "error" to msg, *extra))

    private fun function(name: String, b: JsonObject): Resp = when (name) {
        "create-order" -> createOrder(b)
        "discount-quote" -> discountQuote(b)
        "customer-account" -> account(b)
        "product-reviews" -> productReviews(b)
        "analytics" -> analytics(b)
        else -> Resp(404, jo("ok" to false, "error" to "function not found: $name"))
    }

    private class Line(val product: JsonObject, val qty: Int, val unit: Double)
    private class Priced(val lines: List<Line>, val itemsTotal: Double)

    /** Prices cart items from the product table at effective (live deal or selling) prices; returns an Arabic error text on failure. */
    private fun priceItems(items: JsonElement?, checkStock: Boolean): Pair<Priced?, String?> {
        val arr = items as? JsonArray
        if (arr == null || arr.isEmpty()) return null to "السلة فاضية."
        if (arr.size > 50) return null to "عدد المنتجات في الطلب كبير."
        val qtys = LinkedHashMap<String, Int>()
        for (el in arr) {
            val o = el as? JsonObject ?: return null to "بيانات السلة غير صحيحة."
            val pid = o.str("product_id") ?: return null to "بيانات السلة غير صحيحة."
            val q = o.num("qty")?.takeIf { it == Math.floor(it) }?.toInt() ?: return null to "الكمية غير صحيحة."
            if (q !in 1..20) return null to "الكمية غير صحيحة."
            qtys[pid] = (qtys[pid] ?: 0) + q
        }
        val deals = liveDeals().associate { (d, p) -> p.str("id") to (d.num("deal_price") ?: 0.0) }
        val lines = qtys.map { (pid, q) ->
            val p = product(pid) ?: return null to "فيه منتج في السلة مش موجود دلوقتي."
            val name = p.str("name").orEmpty()
            if (p.flag("is_active") == false || p.flag("safka_is_active") == false) return null to "المنتج «$name» مش متاح دلوقتي."
            val stock = p.num("stock")?.toInt() ?: 0
            if (checkStock && stock <= 0) return null to "المنتج «$name» خلص من المخزون."
            if (checkStock && stock < q) return null to "المتاح من «$name» $stock قطعة بس."
            if (q > 20) return null to "الكمية غير صحيحة."
            Line(p, q, deals[pid] ?: p.num("selling_price") ?: 0.0)
        }
        return Priced(lines, money(lines.sumOf { it.unit * it.qty })) to null
    }

    private class CodeEval(val valid: Boolean, val source: String?, val kind: String?, val value: Double?, val discount: Double, val reason: String?, val code: String)

    private class Disc(val discount: Double, val source: String, val applied: String, val foEligible: Boolean,
                       val foReason: String?, val foDiscount: Double, val code: CodeEval?)

    /** Evaluates a coupon or a friend's referral code against a cart total. */
    private fun evalCode(raw: String, total: Double, pids: List<String>, phones: List<String>): CodeEval {
        val code = raw.trim().uppercase()
        fun no(reason: String, source: String? = null) = CodeEval(false, source, null, null, 0.0, reason, code)
        if (code.isEmpty()) return no("اكتب الكود.")
        val now = System.currentTimeMillis()
        val c = t("coupons").firstOrNull { it.str("code")?.uppercase() == code }
        if (c != null) {
            if (c.flag("is_active") == false) return no("الكوبون ده مش متاح.", "coupon")
            parseTime(c.str("starts_at"))?.let { if (it > now) return no("الكوبون ده لسه مبدأش.", "coupon") }
            parseTime(c.str("expires_at"))?.let { if (it <= now) return no("الكوبون ده انتهى.", "coupon") }
            val max = c.num("max_uses") ?: 0.0
            if (max > 0 && (c.num("used_count") ?: 0.0) >= max) return no("الكوبون ده خلص.", "coupon")
            val min = c.num("min_total") ?: 0.0
            if (total < min) return no("الكوبون ده للطلبات من ${fmt(min)} جنيه.", "coupon")
            val only = (c["product_ids"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content }.orEmpty()
            if (only.isNotEmpty() && pids.none { it in only }) return no("الكوبون ده مش على المنتجات دي.", "coupon")
            val kind = c.str("kind") ?: "fixed"; val value = c.num("value") ?: 0.0
            var d = if (kind == "percent") total * value / 100 else value
            val cap = c.num("max_discount") ?: 0.0
            if (cap > 0) d = minOf(d, cap)
            return CodeEval(true, "coupon", kind, value, money(minOf(d, total)), null, code)
        }
        val ref = t("referral_codes").firstOrNull { it.str("code")?.uppercase() == code } ?: return no("الكود ده مش موجود.")
        val cfg = setting("referral")
        if (cfg?.flag("enabled") != true) return no("أكواد الأصدقاء متوقفة دلوقتي.", "referral")
        if (ref.str("phone") in phones) return no("مينفعش تستخدم كودك انت.", "referral")
        if (phones.any { hasOrders(it) }) return no("كود الصديق للعملاء الجدد بس.", "referral")
        val min = cfg.num("min_total") ?: 0.0
        if (total < min) return no("كود الصديق للطلبات من ${fmt(min)} جنيه.", "referral")
        val v = cfg.num("friend_value") ?: 0.0
        return CodeEval(true, "referral", "fixed", v, money(minOf(v, total)), null, code)
    }

    /** First-order discount and coupon/referral code; the larger one wins (first order on a tie). */
    private fun discounts(total: Double, pids: List<String>, phone1: String, phone2: String, device: String?, code: String): Disc {
        val phones = listOf(phone1, phone2).filter { it.isNotEmpty() }
        val cfg = setting("first_order")
        val now = System.currentTimeMillis()
        var foReason: String? = null; var foDisc = 0.0
        when {
            cfg == null || cfg.flag("enabled") != true || (parseTime(cfg.str("expires_at"))?.let { it <= now } == true) -> foReason = "disabled"
            !validPhone(phone1) -> foReason = "identity_required"
            t("orders").any { o -> orderPhones(o).any { it in phones } && o.str("discount_source") == "first_order" } -> foReason = "already_used"
            phones.any { hasOrders(it) } -> foReason = "existing_customer"
            !device.isNullOrBlank() && t("orders").any { it.str("device_id") == device && it.str("discount_source") == "first_order" } -> foReason = "network_limit"
            total < (cfg.num("min_total") ?: 0.0) -> foReason = "min_total"
            else -> {
                val value = cfg.num("value") ?: 0.0; val cap = cfg.num("max_discount") ?: 0.0
                var d = if (cfg.str("kind") == "percent") total * value / 100 else value
                if (cap > 0) d = minOf(d, cap)
                foDisc = money(minOf(d, total))
            }
        }
        val c = if (code.isBlank()) null else evalCode(code, total, pids, phones)
        val cd = if (c?.valid == true) c.discount else 0.0
        return when {
            foReason == null && foDisc > 0 && foDisc >= cd -> Disc(foDisc, "first_order", "", true, null, foDisc, c)
            cd > 0 -> Disc(cd, c!!.source!!, c.code, foReason == null, foReason, foDisc, c)
            else -> Disc(0.0, "none", "", foReason == null, foReason, foDisc, c)
        }
    }

    private fun discountQuote(b: JsonObject): Resp {
        val (priced, err) = priceItems(b["items"], checkStock = false)
        if (priced == null) return fail(400, err!!)
        val p1 = normPhone(b.str("phone1")); val p2 = normPhone(b.str("phone2"))
        val d = discounts(priced.itemsTotal, priced.lines.map { it.product.str("id")!! }, p1, p2, b.str("device_id"), b.str("coupon_code").orEmpty())
        return Resp(200, jo("ok" to true, "items_total" to priced.itemsTotal, "discount" to d.discount,
            "discount_source" to d.source, "applied_coupon" to d.applied,
            "first_order" to jo("eligible" to d.foEligible, "reason" to d.foReason, "discount" to d.foDiscount),
            "coupon_valid" to (d.code?.valid ?: false), "coupon_reason" to d.code?.reason,
            "total_after_discount" to money(priced.itemsTotal - d.discount)))
    }

    private fun createOrder(b: JsonObject): Resp {
        val name = b.str("client_name").orEmpty().trim()
        if (name.length < 2) return fail(400, "اكتب الاسم بالكامل.")
        val p1 = normPhone(b.str("phone1"))
        if (!validPhone(p1)) return fail(400, "رقم الموبايل غير صحيح.")
        val p2 = normPhone(b.str("phone2"))
        if (p2.isNotEmpty() && !validPhone(p2)) return fail(400, "رقم الموبايل التاني غير صحيح.")
        val rate = t("shipping_rates").firstOrNull { it.flag("is_active") != false && it.str("safka_id") != null && it.str("safka_id") == b.str("governorate_id") }
            ?: return fail(400, "اختار المحافظة.")
        val city = (rate["cities"] as? JsonArray)?.mapNotNull { it as? JsonObject }?.firstOrNull { it.str("id") != null && it.str("id") == b.str("city_id") }
            ?: return fail(400, "اختار المنطقة.")
        val address = b.str("address").orEmpty().trim()
        if (address.length < 3) return fail(400, "اكتب العنوان بالتفصيل.")
        val (priced, err) = priceItems(b["items"], checkStock = true)
        if (priced == null) return fail(400, err!!)
        // customer_token (or access_token) is the signed-in session: it must be live (401 otherwise, so the
        // app refreshes) and links the order to that account.
        val access = (b.str("access_token") ?: b.str("customer_token"))?.takeIf { it.isNotBlank() }
        val customer = if (access != null) (customerFor(access) ?: return fail(401, "انتهت الجلسة. سجّل دخول تاني.")) else null
        val d = discounts(priced.itemsTotal, priced.lines.map { it.product.str("id")!! }, p1, p2, b.str("device_id"), b.str("coupon_code").orEmpty())
        val shipping = rate.num("price") ?: 0.0
        val nowMs = System.currentTimeMillis(); val now = iso(nowMs)
        var shortId: String
        do { shortId = (100000 + rnd.nextInt(900000)).toString() } while (t("orders").any { it.str("short_id") == shortId })
        val reviewToken = hex(bytes(16))
        val total = money(priced.itemsTotal - d.discount + shipping)
        val order = add("orders", jo(
            "short_id" to shortId, "review_token" to reviewToken, "client_name" to name, "phone1" to p1, "phone2" to p2,
            "governorate_id" to rate.str("safka_id"), "governorate_name" to rate.str("name_ar"),
            "city_id" to city.str("id"), "city_name" to city.str("name"), "address" to address, "note" to b.str("note").orEmpty().trim(),
            "items" to priced.lines.map { l ->
                jo("product_id" to l.product.str("id"), "name" to l.product.str("name"),
                    "image" to (l.product["images"] as? JsonArray)?.firstOrNull(), "qty" to l.qty, "price" to l.unit,
                    "original_price" to l.product.num("selling_price"), "line_total" to money(l.unit * l.qty))
            },
            "items_total" to priced.itemsTotal, "shipping_fee" to shipping, "discount" to d.discount, "discount_source" to d.source,
            "coupon_code" to (if (d.source == "coupon") d.applied else null), "referral_code" to (if (d.source == "referral") d.applied else null),
            "total" to total, "status" to "pending", "safka_status" to "pending", "customer_id" to customer?.str("id"),
            "device_id" to b.str("device_id"), "analytics_visitor_id" to b.str("analytics_visitor_id"),
            "analytics_platform" to b.str("analytics_platform"), "created_at" to now,
            "timeline" to listOf(jo("key" to "pending", "label" to statusAr("pending"), "at" to now)), "delivered_at" to null))
        // Stock and sold counts follow the order.
        for (l in priced.lines) {
            val p = product(l.product.str("id")) ?: continue
            replace("products", p, p.with("stock" to (p.num("stock")?.toInt() ?: 0) - l.qty, "sold_count" to (p.num("sold_count")?.toInt() ?: 0) + l.qty))
        }
        if (d.source == "coupon") t("coupons").firstOrNull { it.str("code")?.uppercase() == d.applied }?.let { c ->
            replace("coupons", c, c.with("used_count" to (c.num("used_count") ?: 0.0).toInt() + 1))
        }
        if (d.source == "referral") {
            val owner = t("referral_codes").first { it.str("code")?.uppercase() == d.applied }.str("phone")
            add("referral_rewards", jo("phone" to owner, "code" to "RW" + randCode(6), "value" to (setting("referral")?.num("referrer_value") ?: 0.0),
                "expires_at" to iso(nowMs + 60L * 86_400_000L), "used" to false, "order_short_id" to shortId))
        }
        return Resp(200, jo("ok" to true, "short_id" to shortId, "review_token" to reviewToken, "items_total" to priced.itemsTotal,
            "shipping_fee" to shipping, "discount" to d.discount, "discount_source" to d.source, "total" to total,
            "forwarded" to true, "status" to order.str("status")))
    }

    // ── customer-account ──

    private const val ACCESS_TTL = 3_600_000L
    private const val REFRESH_TTL = 30L * 86_400_000L

    private fun account(b: JsonObject): Resp {
        val now = System.currentTimeMillis()
        val action = b.str("action") ?: return fail(400, "action مطلوب.")
        when (action) {
            "register" -> {
                val name = b.str("name").orEmpty().trim(); val phone = normPhone(b.str("phone")); val pw = b.str("password").orEmpty()
                if (name.length < 2) return fail(400, "اكتب اسمك.")
                if (!validPhone(phone)) return fail(400, "رقم الموبايل غير صحيح.")
                if (pw.length < 6) return fail(400, "كلمة السر لازم تكون 6 حروف على الأقل.")
                if (b.flag("data_consent") != true) return fail(400, "لازم توافق على سياسة البيانات.")
                if (t("customers").any { it.str("phone") == phone }) return fail(409, "الرقم ده عليه حساب بالفعل. سجّل دخول.")
                val salt = hex(bytes(16))
                val c = add("customers", jo("name" to name, "phone" to phone, "salt" to salt, "password_hash" to hash(salt, pw),
                    "governorate_id" to null, "city_id" to null, "address" to null, "marketing_consent" to (b.flag("marketing_consent") ?: false),
                    "data_consent" to true, "phone_verified" to false, "deletion_requested_at" to null))
                return Resp(200, sessionReply(c, newSession(c.str("id")!!)))
            }
            "login" -> {
                val phone = normPhone(b.str("phone")); val pw = b.str("password").orEmpty()
                val c = t("customers").firstOrNull { it.str("phone") == phone }
                if (c == null || hash(c.str("salt").orEmpty(), pw) != c.str("password_hash")) return fail(401, "رقم الموبايل أو كلمة السر غلط.")
                return Resp(200, sessionReply(c, newSession(c.str("id")!!)))
            }
            "refresh" -> {
                val rt = b.str("refresh_token")
                val s = t("sessions").firstOrNull { rt != null && it.str("refresh_token") == rt && it.flag("revoked") != true &&
                        it.flag("refresh_used") != true && (it.num("refresh_expires_at") ?: 0.0) > now }
                    ?: return fail(401, "انتهت الجلسة. سجّل دخول تاني.")
                // Refresh tokens rotate (single use); the old access token stays valid until it expires.
                replace("sessions", s, s.with("refresh_used" to true))
                val c = customer(s.str("customer_id")) ?: return fail(401, "انتهت الجلسة. سجّل دخول تاني.")
                return Resp(200, sessionReply(c, newSession(c.str("id")!!)))
            }
        }
        val known = setOf("logout", "profile", "orders", "referral", "update_profile", "request_deletion", "bind_device",
            "stock_alerts", "subscribe_stock", "unsubscribe_stock")
        if (action !in known) return fail(400, "action غير معروف: $action")
        val session = sessionFor(b.str("access_token")) ?: return fail(401, "انتهت الجلسة. سجّل دخول تاني.")
        var c = customer(session.str("customer_id")) ?: return fail(401, "انتهت الجلسة. سجّل دخول تاني.")
        val cid = c.str("id")!!
        when (action) {
            "logout" -> { replace("sessions", session, session.with("revoked" to true)); return ok() }
            "profile" -> return ok("profile" to profileJson(c))
            "orders" -> return ok("orders" to accountOrders(c).map { orderJson(it) })
            "referral" -> { val r = referralInfo(c.str("phone")!!); return Resp(200, JsonObject(r + jo("ok" to true, "referral" to r))) }
            "update_profile" -> {
                val name = (b.str("display_name") ?: b.str("name"))?.trim()
                if (name != null && name.length < 2) return fail(400, "اكتب اسمك.")
                val patch = mutableListOf<Pair<String, Any?>>()
                if (name != null) patch += "name" to name
                b.str("address")?.let { patch += "address" to it.trim() }
                (b.flag("marketing_opt_in") ?: b.flag("marketing_consent"))?.let { patch += "marketing_consent" to it }
                b.str("governorate_id")?.let { patch += "governorate_id" to it }
                b.str("city_id")?.let { patch += "city_id" to it }
                c = replace("customers", c, c.with(*patch.toTypedArray(), "updated_at" to iso(now)))
                return ok("profile" to profileJson(c))
            }
            "request_deletion" -> {
                val at = c.str("deletion_requested_at") ?: iso(now)
                c = replace("customers", c, c.with("deletion_requested_at" to at))
                return ok("deletion_requested_at" to at, "profile" to profileJson(c))
            }
            "bind_device" -> {
                val tok = (b.str("fcm_token") ?: b.str("device_token"))?.takeIf { it.isNotBlank() } ?: return fail(400, "fcm_token مطلوب.")
                val old = t("push_tokens").firstOrNull { it.str("token") == tok }
                val row = jo("token" to tok, "platform" to (b.str("platform") ?: "android"), "customer_id" to cid, "phone" to c.str("phone"),
                    "app_version" to b.str("app_version"), "updated_at" to iso(now))
                if (old == null) add("push_tokens", JsonObject(row + jo("muted" to false))) else replace("push_tokens", old, old.with(*row.toList().toTypedArray()))
                return ok("bound" to true)
            }
            "stock_alerts" -> return ok("alerts" to t("stock_alerts").filter { it.str("customer_id") == cid }.map {
                jo("product_id" to it.str("product_id"), "status" to it.str("status"), "product_name" to product(it.str("product_id"))?.str("name"),
                    "created_at" to it.str("created_at"))
            })
            "subscribe_stock" -> {
                val p = product(b.str("product_id")) ?: return fail(404, "المنتج مش موجود.")
                val pid = p.str("id")!!
                val tok = b.str("fcm_token") ?: b.str("device_token")
                val old = t("stock_alerts").firstOrNull { it.str("customer_id") == cid && it.str("product_id") == pid }
                val row = if (old == null) add("stock_alerts", jo("customer_id" to cid, "product_id" to pid, "fcm_token" to tok, "status" to "pending"))
                    else replace("stock_alerts", old, old.with("status" to "pending", "fcm_token" to (tok ?: old.str("fcm_token"))))
                return ok("alert" to jo("product_id" to pid, "status" to row.str("status")))
            }
            "unsubscribe_stock" -> {
                val pid = b.str("product_id") ?: return fail(400, "product_id مطلوب.")
                val n = t("stock_alerts").count { it.str("customer_id") == cid && it.str("product_id") == pid }
                t("stock_alerts").removeAll { it.str("customer_id") == cid && it.str("product_id") == pid }
                return ok("removed" to n)
            }
        }
        return fail(400, "action غير معروف: $action")
    }

    private fun ok(vararg kv: Pair<String, Any?>) = Resp(200, jo("ok" to true, *kv))

    private fun newSession(customerId: String): JsonObject {
        val now = System.currentTimeMillis()
        return add("sessions", jo("access_token" to token(), "refresh_token" to token(), "customer_id" to customerId,
            "access_expires_at" to now + ACCESS_TTL, "refresh_expires_at" to now + REFRESH_TTL, "revoked" to false))
    }

    private fun sessionReply(c: JsonObject, s: JsonObject) = jo("ok" to true, "access_token" to s.str("access_token"),
        "refresh_token" to s.str("refresh_token"), "token_type" to "bearer", "expires_in" to ACCESS_TTL / 1000, "profile" to profileJson(c))

    private fun sessionFor(access: String?): JsonObject? {
        if (access.isNullOrBlank()) return null
        val now = System.currentTimeMillis()
        return t("sessions").firstOrNull { it.str("access_token") == access && it.flag("revoked") != true && (it.num("access_expires_at") ?: 0.0) > now }
    }

    private fun customerFor(access: String?): JsonObject? = sessionFor(access)?.let { customer(it.str("customer_id")) }
    private fun customer(id: String?): JsonObject? = t("customers").firstOrNull { id != null && it.str("id") == id }

    private fun profileJson(c: JsonObject) = jo("id" to c.str("id"), "name" to c.str("name"), "phone" to c.str("phone"),
        "governorate_id" to c["governorate_id"], "city_id" to c["city_id"], "address" to c["address"],
        "marketing_consent" to (c.flag("marketing_consent") ?: false), "phone_verified" to (c.flag("phone_verified") ?: false),
        "deletion_requested_at" to c["deletion_requested_at"], "phone_confirmed" to hasOrders(c.str("phone").orEmpty()),
        "created_at" to c.str("created_at"))

    private fun accountOrders(c: JsonObject): List<JsonObject> {
        val phone = c.str("phone").orEmpty(); val id = c.str("id")
        return t("orders").filter { o -> phone in orderPhones(o) || (id != null && o.str("customer_id") == id) }
            .sortedByDescending { it.str("created_at") }
    }

    private fun orderJson(o: JsonObject) = jo("short_id" to o.str("short_id"), "created_at" to o.str("created_at"),
        "status" to o.str("status"), "safka_status" to o.str("safka_status"), "safka_status_ar" to statusAr(o.str("safka_status")),
        "total" to o.num("total"), "items_total" to o.num("items_total"), "shipping_fee" to o.num("shipping_fee"), "discount" to o.num("discount"),
        "items" to items(o).map { jo("product_id" to it.str("product_id"), "name" to it.str("name"), "qty" to it.num("qty")?.toInt(),
            "price" to it.num("price"), "image" to it["image"]) },
        "timeline" to (o["timeline"] ?: JsonArray(emptyList())), "delivered_at" to o["delivered_at"],
        "governorate_name" to o.str("governorate_name"), "city_name" to o.str("city_name"))

    // ── referral ──

    private fun referralEnabled() = setting("referral")?.flag("enabled") == true

    private fun codeFor(phone: String): String {
        t("referral_codes").firstOrNull { it.str("phone") == phone }?.let { return it.str("code")!! }
        var c: String
        do { c = "FR" + randCode(6) } while (t("referral_codes").any { it.str("code") == c } || t("coupons").any { it.str("code")?.uppercase() == c })
        add("referral_codes", jo("code" to c, "phone" to phone))
        return c
    }

    private fun referralInfo(phone: String): JsonObject {
        val cfg = setting("referral"); val enabled = cfg?.flag("enabled") == true
        val code = if (enabled) codeFor(phone) else t("referral_codes").firstOrNull { it.str("phone") == phone }?.str("code")
        val rewards = t("referral_rewards").filter { it.str("phone") == phone }
        return jo("found" to true, "enabled" to enabled, "code" to code, "friend_value" to cfg?.num("friend_value"),
            "referrer_value" to cfg?.num("referrer_value"), "min_total" to cfg?.num("min_total"),
            "invited" to (if (code == null) 0 else t("orders").count { it.str("referral_code") == code }), "rewarded" to rewards.size,
            "rewards" to rewards.map { jo("code" to it.str("code"), "value" to it.num("value"), "expires_at" to it.str("expires_at"), "used" to (it.flag("used") ?: false)) })
    }

    // ── product-reviews ──

    private val REVIEWABLE = setOf("pending", "placed", "new", "delivered")

    private fun productReviews(b: JsonObject): Resp {
        val action = b.str("action") ?: if (b.containsKey("rating")) "submit" else "eligible"
        val cfg = setting("reviews")
        val enabled = cfg?.flag("enabled") ?: true
        val access = b.str("customer_token")?.takeIf { it.isNotBlank() }
        val cust = if (access == null) null else (customerFor(access) ?: return fail(401, "انتهت الجلسة. سجّل دخول تاني."))
        val shortId = b.str("order_short_id") ?: b.str("short_id")
        val proof = b.str("review_token")?.takeIf { it.isNotBlank() }
        val proofOrder = if (proof == null) null else t("orders").firstOrNull { it.str("short_id") == shortId && it.str("review_token") == proof }
        if (cust == null && proof == null) return fail(401, "سجّل دخول الأول.")
        if (proof != null && proofOrder == null) return fail(403, "الطلب مش موجود أو الرابط غير صالح.")
        when (action) {
            "eligible" -> {
                if (!enabled) return ok("enabled" to false, "items" to emptyList<Any>())
                val orders = ((if (cust != null) accountOrders(cust) else emptyList()) + listOfNotNull(proofOrder)).distinctBy { it.str("short_id") }
                val out = mutableListOf<JsonObject>()
                for (o in orders) {
                    if (o.str("status") !in REVIEWABLE) continue
                    for (it in items(o).distinctBy { i -> i.str("product_id") }) {
                        val pid = it.str("product_id") ?: continue
                        // Already reviewed items come back with their rating, status and comment.
                        val rv = t("reviews").firstOrNull { r -> r.str("order_short_id") == o.str("short_id") && r.str("product_id") == pid }
                        out += jo("short_id" to o.str("short_id"), "order_short_id" to o.str("short_id"), "product_id" to pid,
                            "name" to it.str("name"), "image" to it["image"], "stage" to stage(o), "rating" to rv?.get("rating"), "status" to rv?.get("status"),
                            "comment" to rv?.get("comment"), "created_at" to o.str("created_at"))
                    }
                }
                return ok("enabled" to true, "items" to out)
            }
            "submit" -> {
                if (!enabled) return fail(403, "التقييمات متوقفة دلوقتي.")
                val o = proofOrder ?: t("orders").firstOrNull { it.str("short_id") == shortId }
                if (o == null || (proofOrder == null && cust != null && o !in accountOrders(cust))) return fail(403, "مش مسموح تقيّم الطلب ده.")
                if (o.str("status") !in REVIEWABLE) return fail(400, "الطلب ده مش متاح للتقييم دلوقتي.")
                val pid = b.str("product_id")
                val line = items(o).firstOrNull { it.str("product_id") == pid } ?: return fail(400, "المنتج ده مش في الطلب.")
                val rating = b.num("rating")?.takeIf { it == Math.floor(it) }?.toInt()
                if (rating == null || rating !in 1..5) return fail(400, "اختار عدد النجوم من 1 لـ 5.")
                val comment = b.str("comment").orEmpty().trim()
                if (comment.length > 1000) return fail(400, "التعليق طويل قوي.")
                if (t("reviews").any { it.str("order_short_id") == o.str("short_id") && it.str("product_id") == pid }) return fail(409, "اتقيّم المنتج ده قبل كده.")
                // Moderation: high ratings without text publish at once; everything else waits for approval.
                val minAuto = cfg?.num("auto_approve_min_rating") ?: 4.0
                val withText = cfg?.flag("auto_approve_with_comment") ?: false
                val status = if (rating >= minAuto && (comment.isEmpty() || withText)) "approved" else "pending"
                val author = (cust?.str("name") ?: o.str("client_name")).orEmpty().trim().split(Regex("\\s+")).first().ifEmpty { "عميل" }
                val r = add("reviews", jo("product_id" to pid, "order_short_id" to o.str("short_id"), "customer_id" to cust?.str("id"),
                    "rating" to rating, "comment" to comment, "author" to author, "stage" to stage(o), "status" to status, "reply" to null,
                    "product_name" to line.str("name")))
                return ok("review" to jo("id" to r.str("id"), "status" to status, "rating" to rating, "comment" to comment,
                    "product_id" to pid, "order_short_id" to o.str("short_id")))
            }
        }
        return fail(400, "action غير معروف: $action")
    }

    private fun stage(o: JsonObject) = if (o.str("status") == "delivered") "delivered" else "ordered"

    private fun summary(pid: String): Pair<Double, Int> {
        val rs = t("reviews").filter { it.str("product_id") == pid && it.str("status") == "approved" }.mapNotNull { it.num("rating") }
        return (if (rs.isEmpty()) 0.0 else Math.round(rs.average() * 10) / 10.0) to rs.size
    }

    // ── analytics ──

    private fun analytics(b: JsonObject): Resp {
        val events = b["events"] as? JsonArray ?: return fail(400, "events مطلوبة.")
        if (events.size > 100) return fail(400, "events كتير.")
        val now = iso(System.currentTimeMillis()); var n = 0
        for (e in events) {
            val o = e as? JsonObject ?: continue
            if (o.str("event").isNullOrBlank()) continue
            val id = o.str("id") ?: UUID.randomUUID().toString()
            if (t("analytics_events").any { it.str("id") == id }) continue
            t("analytics_events") += JsonObject(o + jo("id" to id, "visitor_id" to b["visitor_id"], "platform" to b["platform"],
                "app_version" to b["app_version"], "received_at" to now))
            n++
        }
        return ok("stored" to n)
    }

    // ───────────────────────── shared helpers ─────────────────────────

    private fun t(name: String): MutableList<JsonObject> = tables.getOrPut(name) { mutableListOf() }

    private fun add(table: String, row: JsonObject): JsonObject {
        val full = JsonObject(jo("id" to UUID.randomUUID().toString(), "created_at" to iso(System.currentTimeMillis())) + row)
        t(table) += full
        return full
    }

    private fun replace(table: String, old: JsonObject, new: JsonObject): JsonObject {
        val l = t(table); val i = l.indexOfFirst { it === old }
        if (i >= 0) l[i] = new else l += new
        return new
    }

    private fun setting(key: String): JsonObject? = t("store_settings").firstOrNull { it.str("key") == key }?.get("value") as? JsonObject
    private fun product(id: String?): JsonObject? = t("products").firstOrNull { id != null && it.str("id") == id }
    private fun items(o: JsonObject): List<JsonObject> = (o["items"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
    private fun orderPhones(o: JsonObject) = listOf(normPhone(o.str("phone1")), normPhone(o.str("phone2"))).filter { it.isNotEmpty() }
    private fun hasOrders(phone: String) = phone.isNotEmpty() && t("orders").any { o -> o.str("status") != "canceled" && phone in orderPhones(o) }

    private fun findOrder(shortId: String?, phone: String?): JsonObject? {
        val id = shortId?.trim()?.removePrefix("ELF-")?.removePrefix("#") ?: return null
        val p = normPhone(phone)
        if (id.isEmpty() || p.isEmpty()) return null
        return t("orders").firstOrNull { it.str("short_id") == id && p in orderPhones(it) }
    }

    /** Live deals (window contains now, deal and product active) with their products. */
    private fun liveDeals(): List<Pair<JsonObject, JsonObject>> {
        val now = System.currentTimeMillis()
        return t("deals").mapNotNull { d ->
            if (d.flag("is_active") == false) return@mapNotNull null
            if (parseTime(d.str("starts_at"))?.let { it > now } == true) return@mapNotNull null
            if (parseTime(d.str("ends_at"))?.let { it <= now } == true) return@mapNotNull null
            val p = product(d.str("product_id"))?.takeIf { it.flag("is_active") != false } ?: return@mapNotNull null
            d to p
        }
    }

    private val STATUS_AR = mapOf("pending" to "قيد المراجعة", "preparing" to "جاري التجهيز", "printing" to "جاري تجهيز الشحن",
        "shipped" to "تم الشحن", "available" to "تم التسليم", "collected" to "تم التسليم", "holding" to "مؤجل",
        "returned1" to "مرتجع", "declined1" to "ملغي", "declined2" to "ملغي")
    private fun statusAr(s: String?) = STATUS_AR[s] ?: "جاري المتابعة"

    /** Egyptian mobile number in local form 01xxxxxxxxx (Arabic digits, +20 / 0020 prefixes accepted). */
    private fun normPhone(raw: String?): String {
        var d = raw.orEmpty().map { c -> when (c.code) { in 1632..1641 -> '0' + (c.code - 1632); in 1776..1785 -> '0' + (c.code - 1776); else -> c } }
            .filter { it.isDigit() }.joinToString("")
        if (d.startsWith("0020")) d = d.drop(4) else if (d.startsWith("20") && d.length == 12) d = d.drop(2)
        if (d.length == 10 && d.startsWith("1")) d = "0$d"
        return d
    }
    private fun validPhone(p: String) = Regex("^01[0125][0-9]{8}$").matches(p)

    private fun iso(ms: Long): String = Instant.ofEpochMilli(ms).truncatedTo(ChronoUnit.SECONDS).toString()
    private fun parseTime(s: String?): Long? = if (s.isNullOrBlank()) null else
        runCatching { Instant.parse(s).toEpochMilli() }.getOrNull() ?: runCatching { OffsetDateTime.parse(s).toInstant().toEpochMilli() }.getOrNull()
            ?: runCatching { Instant.parse(s.take(19) + "Z").toEpochMilli() }.getOrNull()

    private fun money(v: Double) = Math.round(v * 100) / 100.0
    private fun fmt(v: Double) = if (v == Math.floor(v)) v.toLong().toString() else v.toString()
    private fun bytes(n: Int) = ByteArray(n).also { rnd.nextBytes(it) }
    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
    private fun token() = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(bytes(32))
    private fun randCode(n: Int): String { val a = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"; return (1..n).map { a[rnd.nextInt(a.length)] }.joinToString("") }
    private fun hash(salt: String, pw: String) = hex(MessageDigest.getInstance("SHA-256").digest((salt + ":" + pw).toByteArray(Charsets.UTF_8)))

    // JSON helpers (private, so they never clash with the app's own s()/d()/b()).
    private fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
    private fun JsonObject.num(k: String): Double? = (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.let { it.doubleOrNull }
    private fun JsonObject.flag(k: String): Boolean? = (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.booleanOrNull
    private fun JsonObject.with(vararg kv: Pair<String, Any?>): JsonObject = JsonObject(this + kv.associate { it.first to je(it.second) })

    private fun je(v: Any?): JsonElement = when (v) {
        null -> JsonNull
        is JsonElement -> v
        is String -> JsonPrimitive(v)
        is Number -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to je(it.value) })
        is Iterable<*> -> JsonArray(v.map { je(it) })
        else -> JsonPrimitive(v.toString())
    }

    private fun jo(vararg kv: Pair<String, Any?>): JsonObject = JsonObject(LinkedHashMap<String, JsonElement>().apply { kv.forEach { put(it.first, je(it.second)) } })
}
