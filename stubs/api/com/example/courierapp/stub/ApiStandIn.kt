// Stand-in for the servers the app calls and that can't be had here: the courier API
// (ApiClient.BASE_URL, under /api/), the upload host (BASE_URL_UPLOAD, under /upload/) and the route
// server (HomeFragment.fetchRoute, under /route/). One small HTTP server holding its state in
// memory, loaded from stubs/api/seed.json. Run it alone with `main` (port argument, default 8089).
package com.example.courierapp.stub

import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import com.google.gson.reflect.TypeToken
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.math.roundToLong

typealias Row = MutableMap<String, Any?>

class Upload(val name: String, val bytes: ByteArray)

class Request(val query: Map<String, String>, val fields: Map<String, String>, val files: Map<String, Upload>) {
    fun text(name: String): String? = fields[name] ?: query[name]
    fun int(name: String): Int = text(name)?.toDoubleOrNull()?.toInt() ?: 0
    fun double(name: String): Double = text(name)?.toDoubleOrNull() ?: 0.0
}

class Reply(val status: Int, val body: Any?)

class ApiStandIn(private val seed: File = File(System.getProperty("courier.stub.seed", "stubs/api/seed.json"))) {

    private val gson = GsonBuilder().serializeNulls().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()
    private var server: HttpServer? = null

    var customers = mutableListOf<Row>()
    var couriers = mutableListOf<Row>()
    var orders = mutableListOf<Row>()
    var wallets = mutableListOf<Row>()
    var transactions = mutableListOf<Row>()
    var chats = mutableListOf<Row>()
    var messages = mutableListOf<Row>()
    var notifications = mutableListOf<Row>()
    val uploads = mutableMapOf<String, ByteArray>()
    /** The paths asked for since the last reset, oldest first. */
    val calls = mutableListOf<String>()

    companion object {
        val ACTIVE = listOf("diterima", "diambil", "dalam_perjalanan", "terkirim")
        val STATUSES = ACTIVE + listOf("selesai", "dibatalkan")
        val DOCUMENTS = listOf("foto_profil", "foto_ktp", "foto_selfie", "foto_sim", "foto_stnk")
        val HIDDEN = listOf("password", "fcm_token", "latitude", "longitude")

        fun now(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())

        /** Encodes points as a route server does (precision 1e5), e.g. for routes[0].geometry. */
        fun encodePolyline(points: List<Pair<Double, Double>>): String {
            val out = StringBuilder()
            var lastLat = 0L
            var lastLng = 0L
            for ((lat, lng) in points) {
                val latE5 = (lat * 1e5).roundToLong()
                val lngE5 = (lng * 1e5).roundToLong()
                for (delta in listOf(latE5 - lastLat, lngE5 - lastLng)) {
                    var v = if (delta < 0) (delta shl 1).inv() else delta shl 1
                    while (v >= 0x20L) {
                        out.append(((0x20 or (v and 0x1fL).toInt()) + 63).toChar())
                        v = v shr 5
                    }
                    out.append((v + 63).toInt().toChar())
                }
                lastLat = latE5
                lastLng = lngE5
            }
            return out.toString()
        }
    }

    /** Starts on 127.0.0.1 (port 0: any free port) and returns the port. */
    fun start(port: Int = 0): Int {
        reset()
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.createContext("/") { exchange -> handle(exchange) }
        http.start()
        server = http
        return http.address.port
    }

    fun stop() = server?.stop(0)

    /** Loads the seed again and forgets everything done since. */
    @Synchronized
    fun reset() {
        val data: Map<String, List<Row>> = gson.fromJson(seed.readText(), object : TypeToken<Map<String, List<Row>>>() {}.type)
        customers = data["customers"].orEmpty().toMutableList()
        couriers = data["couriers"].orEmpty().toMutableList()
        orders = data["orders"].orEmpty().toMutableList()
        notifications = data["notifications"].orEmpty().toMutableList()
        // As the API joins it in: the name of the customer who placed the order.
        orders.forEach { o -> o["customer_name"] = customers.find { num(it["id"]) == num(o["customer_id"]) }?.get("name") }
        wallets = mutableListOf()
        transactions = mutableListOf()
        chats = mutableListOf()
        messages = mutableListOf()
        uploads.clear()
        calls.clear()
        for (t in data["transactions"].orEmpty()) {
            val wallet = wallet(num(t["courier_id"]).toInt())
            wallet["balance"] = num(wallet["balance"]) + num(t["amount"]) * (if (t["type"] == "topup") 1 else -1)
            addTransaction(wallet, t["type"] as String, num(t["amount"]), t["order_id"]?.let { num(it).toInt() }, t["order_type"] as String?, t["description"] as String?, t["created_at"] as String)
        }
    }

    fun num(value: Any?): Double = (value as? Number)?.toDouble() ?: value?.toString()?.toDoubleOrNull() ?: 0.0
    private fun id(row: Row): Int = num(row["id"]).toInt()
    private fun nextId(rows: List<Row>): Int = (rows.maxOfOrNull { id(it) } ?: 0) + 1

    fun courier(id: Int): Row? = couriers.find { id(it) == id }
    fun order(id: Int): Row? = orders.find { id(it) == id }

    fun wallet(holderId: Int, userType: String = "courier"): Row =
        wallets.find { num(it["holder_id"]).toInt() == holderId && it["user_type"] == userType }
            ?: mutableMapOf<String, Any?>("id" to nextId(wallets), "user_type" to userType, "holder_id" to holderId, "balance" to 0.0).also { wallets.add(it) }

    private fun addTransaction(wallet: Row, type: String, amount: Double, orderId: Int?, orderType: String?, description: String?, at: String = now()) {
        transactions.add(mutableMapOf("id" to nextId(transactions), "wallet_id" to id(wallet), "type" to type, "amount" to amount,
            "order_id" to orderId, "order_type" to orderType, "description" to description, "created_at" to at))
    }

    private fun ok(message: String, extra: Map<String, Any?> = emptyMap()) = Reply(200, mapOf("success" to true, "message" to message) + extra)
    private fun refuse(message: String, status: Int = 200) = Reply(status, mapOf("success" to false, "message" to message))
    private fun publicCourier(c: Row) = c.filterKeys { it !in HIDDEN }
    private fun inRange(at: Any?, start: String?, end: String?): Boolean {
        val day = at.toString().take(10)
        return (start.isNullOrEmpty() || day >= start) && (end.isNullOrEmpty() || day <= end)
    }

    private fun store(folder: String, prefix: String, upload: Upload): String {
        val ext = upload.name.substringAfterLast('.', "jpg")
        val name = "${prefix}_${System.nanoTime()}.$ext"
        uploads["$folder/$name"] = upload.bytes
        return name
    }

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val path = exchange.requestURI.rawPath
            val request = parse(exchange)
            synchronized(this) {
                calls.add(path)
                when {
                    path.startsWith("/api/") -> api(path.removePrefix("/api/"), request)
                    path.startsWith("/upload/") -> uploads[URLDecoder.decode(path.removePrefix("/upload/"), "UTF-8")]
                        ?.let { Reply(200, it) } ?: refuse("File tidak ditemukan", 404)
                    path.startsWith("/route/v1/driving/") -> route(URLDecoder.decode(path.removePrefix("/route/v1/driving/"), "UTF-8"))
                    else -> refuse("Tidak ditemukan", 404)
                }
            }
        } catch (e: Exception) {
            refuse("Kesalahan server: ${e.message}", 500)
        }
        val bytes = reply.body as? ByteArray ?: gson.toJson(reply.body).toByteArray()
        exchange.responseHeaders.add("Content-Type", if (reply.body is ByteArray) "image/jpeg" else "application/json; charset=utf-8")
        exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun parse(exchange: HttpExchange): Request {
        val query = form(exchange.requestURI.rawQuery ?: "")
        val body = exchange.requestBody.readBytes()
        val type = exchange.requestHeaders.getFirst("Content-Type") ?: ""
        if (type.startsWith("application/x-www-form-urlencoded")) return Request(query, form(String(body, Charsets.UTF_8)), emptyMap())
        if (!type.startsWith("multipart/form-data")) return Request(query, emptyMap(), emptyMap())
        // Latin-1 maps each byte to one char, so file bytes survive the string split.
        val boundary = "--" + type.substringAfter("boundary=").trim('"')
        val fields = mutableMapOf<String, String>()
        val files = mutableMapOf<String, Upload>()
        for (part in String(body, Charsets.ISO_8859_1).split(boundary).drop(1)) {
            if (part.startsWith("--")) break
            val headers = part.substringBefore("\r\n\r\n")
            val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            val name = Regex("name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1) ?: continue
            val filename = Regex("filename=\"([^\"]*)\"").find(headers)?.groupValues?.get(1)
            if (filename != null) files[name] = Upload(filename, content) else fields[name] = String(content, Charsets.UTF_8)
        }
        return Request(query, fields, files)
    }

    private fun form(text: String): Map<String, String> = text.split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

    /** /route/v1/driving/{lng},{lat};{lng},{lat}: the straight line between the two points. */
    private fun route(coordinates: String): Reply {
        val points = coordinates.substringBefore('?').split(';').map { p ->
            val (lng, lat) = p.split(',').map { it.toDouble() }
            lat to lng
        }
        // A route service with this /route/v1/driving URL shape follows the roads, and its reply
        // also holds distance, duration, legs and waypoints. This one returns only code and a
        // geometry drawn straight through the given points.
        return Reply(200, mapOf("code" to "Ok", "routes" to listOf(mapOf("geometry" to encodePolyline(points)))))
    }

    private fun api(endpoint: String, r: Request): Reply = when (endpoint) {
        "register_courier.php" -> register(r)
        "login_courier.php" -> {
            val c = couriers.find { it["phone"] == r.text("phone") }
            when {
                c == null -> refuse("Nomor HP tidak terdaftar")
                c["password"] != r.text("password") -> refuse("Password salah")
                else -> ok("Login berhasil", mapOf("token" to UUID.randomUUID().toString(), "data" to publicCourier(c)))
            }
        }
        "forgot_password_courier.php" ->
            if (couriers.any { it["phone"] == r.text("phone") }) ok("Tautan atur ulang kata sandi dikirim ke WhatsApp ${r.text("phone")}")
            else refuse("Nomor HP tidak terdaftar")
        "get_courier_profile.php" -> courier(r.int("id"))?.let { ok("OK", mapOf("data" to publicCourier(it))) } ?: refuse("Kurir tidak ditemukan", 404)
        "update_password_courier.php" -> withCourier(r) { c ->
            if (c["password"] != r.text("old_password")) refuse("Kata sandi lama salah")
            else { c["password"] = r.text("new_password"); ok("Kata sandi berhasil diubah") }
        }
        "update_bank_info_courier.php" -> withCourier(r) { c ->
            c["bank_name"] = r.text("bank_name"); c["account_number"] = r.text("account_number"); c["account_name"] = r.text("account_name")
            ok("Data rekening berhasil disimpan")
        }
        "update_courier_docs.php" -> withCourier(r) { c ->
            val type = r.text("type") ?: ""
            val file = r.files["image"]
            if (type !in DOCUMENTS || file == null) refuse("Jenis dokumen tidak dikenal")
            else { c[type] = store(if (type == "foto_profil") "foto_profil_kurir" else "dokumen_kurir", "${type}_${id(c)}", file); ok("Berhasil diunggah") }
        }
        "update_courier_status.php" -> withCourier(r) { c -> c["keterangan"] = r.text("keterangan"); ok("Status diperbarui") }
        "update_location_courier.php" -> withCourier(r) { c -> c["latitude"] = r.double("latitude"); c["longitude"] = r.double("longitude"); ok("Lokasi diperbarui") }
        "update_fcm_token.php" -> withCourier(r) { c -> c["fcm_token"] = r.text("fcm_token"); ok("Token disimpan") }
        "get_assigned_orders_courier.php" -> ok("OK", mapOf("data" to orders.filter { num(it["courier_id"]).toInt() == r.int("courier_id") && it["status"] in ACTIVE }))
        "get_orders_courier.php" -> ok("OK", mapOf("data" to orders
            .filter { num(it["courier_id"]).toInt() == r.int("courier_id") && inRange(it["created_at"], r.text("start_date"), r.text("end_date")) }
            .sortedByDescending { it["created_at"].toString() }))
        "order_detail_courier.php" -> order(r.int("id"))?.let { ok("OK", mapOf("data" to it)) } ?: refuse("Pesanan tidak ditemukan", 404)
        "accept_order_courier.php" -> withOrder(r) { o ->
            if (o["status"] != "pending" || o["courier_id"] != null) refuse("Pesanan sudah tidak tersedia")
            else { o["courier_id"] = r.int("courier_id"); o["status"] = "diterima"; o["updated_at"] = now(); ok("Pesanan diterima") }
        }
        "reject_order_courier.php" -> withOrder(r) { o ->
            o["rejected_by"] = (o["rejected_by"] as? List<*>).orEmpty() + r.int("courier_id"); ok("Pesanan ditolak")
        }
        "update_order_courier.php" -> withOrder(r) { o -> updateStatus(o, r) }
        "upload_nota_shop.php" -> withOrder(r) { o ->
            r.files["foto_nota"]?.let { o["foto_nota"] = store("nota", "nota_${id(o)}", it); ok("Nota tersimpan") } ?: refuse("Foto nota wajib")
        }
        "upload_terima_barang.php" -> withOrder(r) { o ->
            r.files["foto_terima_barang"]?.let { o["foto_terima_barang"] = store("terima_barang", "terima_${id(o)}", it); ok("Foto barang tersimpan") }
                ?: refuse("Foto barang wajib")
        }
        "update_shop_item_price.php" -> withOrder(r) { o ->
            @Suppress("UNCHECKED_CAST")
            val item = (o["items_detail"] as? List<Row>)?.find { it["name"] == r.text("item_name") }
            if (item == null || r.double("new_price") <= 0) refuse("Barang tidak ditemukan")
            else { item["price"] = r.double("new_price"); ok("Harga diperbarui") }
        }
        "submit_rating.php" -> withOrder(r) { o ->
            o["rating_sender"] = r.int("rating_sender"); o["rating_receiver"] = r.int("rating_receiver"); o["feedback"] = r.text("feedback")
            ok("Terima kasih atas rating Anda")
        }
        "get_wallet_balance.php" -> ok("OK", mapOf("data" to wallet(r.int("holder_id"), r.text("user_type") ?: "courier")))
        "get_wallet_transactions.php" -> {
            val walletId = id(wallet(r.int("holder_id"), r.text("user_type") ?: "courier"))
            ok("OK", mapOf("data" to transactions
                .filter { num(it["wallet_id"]).toInt() == walletId && inRange(it["created_at"], r.text("start_date"), r.text("end_date")) }
                .sortedByDescending { it["created_at"].toString() }))
        }
        "topup_wallet.php" -> {
            val wallet = wallet(r.int("holder_id"), r.text("user_type") ?: "courier")
            val amount = r.double("amount")
            if (amount <= 0) refuse("Nominal tidak valid")
            else { wallet["balance"] = num(wallet["balance"]) + amount; addTransaction(wallet, "topup", amount, null, null, "Top Up Saldo"); ok("Top up berhasil") }
        }
        "withdraw_wallet.php" -> {
            val wallet = wallet(r.int("holder_id"), r.text("user_type") ?: "courier")
            val amount = r.double("amount")
            when {
                amount <= 0 -> refuse("Nominal tidak valid")
                amount > num(wallet["balance"]) -> refuse("Saldo tidak mencukupi")
                else -> { wallet["balance"] = num(wallet["balance"]) - amount; addTransaction(wallet, "withdraw", amount, null, null, null); ok("Penarikan diproses") }
            }
        }
        "get_courier_stats.php" -> ok("OK", mapOf("data" to stats(r.int("courier_id"))))
        "get_chat_id.php" -> ok("OK", mapOf("chat_id" to id(chat(r.int("courier_id"), r.int("customer_id")))))
        "get_chat_messages.php" -> {
            val chatId = r.int("chat_id")
            val list = messages.filter { num(it["chat_id"]).toInt() == chatId }
            // Fetching reads what the other side sent.
            list.filter { it["sender_type"] != r.text("user_type") }.forEach { it["is_read"] = 1 }
            ok("OK", mapOf("data" to list))
        }
        "send_message.php" -> sendMessage(r)
        "get_chat_list.php" -> ok("OK", mapOf("data" to chatList(r.int("user_id"))))
        "get_notifications_courier.php" -> ok("OK", mapOf("data" to notifications
            .filter { num(it["courier_id"]).toInt() == r.int("courier_id") }.sortedByDescending { it["created_at"].toString() }))
        "update_notification_read.php" -> notifications.find { id(it) == r.int("notif_id") }
            ?.let { it["is_read"] = 1; ok("Notifikasi dibaca") } ?: refuse("Notifikasi tidak ditemukan")
        else -> refuse("Endpoint tidak dikenal", 404)
    }

    private fun withCourier(r: Request, action: (Row) -> Reply) = courier(r.int("courier_id"))?.let(action) ?: refuse("Kurir tidak ditemukan")
    private fun withOrder(r: Request, action: (Row) -> Reply) = order(r.int("order_id"))?.let(action) ?: refuse("Pesanan tidak ditemukan")

    private fun register(r: Request): Reply {
        val phone = r.text("phone").orEmpty()
        if (r.text("name").isNullOrBlank() || phone.isBlank() || r.text("password").isNullOrBlank()) return refuse("Nama, nomor HP dan password wajib diisi", 400)
        if (couriers.any { it["phone"] == phone }) return refuse("Nomor HP sudah terdaftar", 409)
        val c: Row = mutableMapOf("id" to nextId(couriers), "status" to "pending", "keterangan" to "off", "created_at" to now())
        for (key in listOf("name", "phone", "password", "nik", "jenis_kelamin", "email", "alamat_ktp", "kendaraan", "merek_kendaraan",
                "tipe_kendaraan", "tahun_kendaraan", "plat_kendaraan", "no_sim", "tanggal_berakhir_sim", "birth_date")) c[key] = r.text(key)
        for (key in DOCUMENTS + listOf("bank_name", "account_number", "account_name")) c[key] = null
        couriers.add(c)
        return ok("Registrasi berhasil")
    }

    private fun updateStatus(o: Row, r: Request): Reply {
        val status = r.text("status") ?: ""
        if (status !in STATUSES) return refuse("Status tidak dikenal")
        if (o["status"] == "selesai" || o["status"] == "dibatalkan") return refuse("Pesanan sudah ditutup")
        o["status"] = status
        o["updated_at"] = now()
        val proof = r.files["foto_bukti"]?.let { store("bukti", "bukti_${id(o)}", it) }
        if (proof != null) o["foto_bukti"] = proof
        if (status == "selesai") {
            val wallet = wallet(num(o["courier_id"]).toInt())
            wallet["balance"] = num(wallet["balance"]) + num(o["driver_net"])
            addTransaction(wallet, "topup", num(o["driver_net"]), id(o), o["order_type"] as String?, null)
        }
        return ok("Status diperbarui", mapOf("pod_path" to proof?.let { "bukti/$it" }))
    }

    private fun stats(courierId: Int): Map<String, Any?> {
        val walletId = id(wallet(courierId))
        val earnings = transactions.filter { num(it["wallet_id"]).toInt() == walletId && it["type"] == "topup" && it["order_id"] != null }
        val done = orders.filter { num(it["courier_id"]).toInt() == courierId && it["status"] == "selesai" }
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val today = day.format(Date())
        fun income(prefix: String) = earnings.filter { it["created_at"].toString().startsWith(prefix) }.sumOf { num(it["amount"]) }
        val chart = (6 downTo 0).map { back ->
            val date = day.format(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -back) }.time)
            mapOf("date" to date, "amount" to income(date))
        }
        return mapOf("total_orders" to done.size, "total_income" to earnings.sumOf { num(it["amount"]) },
            "total_orders_today" to done.count { it["updated_at"].toString().startsWith(today) },
            "income_today" to income(today), "income_month" to income(today.take(7)), "chart_data" to chart)
    }

    fun chat(courierId: Int, customerId: Int): Row =
        chats.find { num(it["courier_id"]).toInt() == courierId && num(it["customer_id"]).toInt() == customerId }
            ?: mutableMapOf<String, Any?>("id" to nextId(chats), "courier_id" to courierId, "customer_id" to customerId, "created_at" to now()).also { chats.add(it) }

    fun sendMessage(r: Request): Reply {
        val senderType = r.text("sender_type") ?: "courier"
        val text = r.text("message").orEmpty()
        val image = r.files["image"]
        if (text.isBlank() && image == null) return refuse("Pesan kosong")
        val chat = r.text("chat_id")?.toIntOrNull()?.let { id -> chats.find { id(it) == id } }
            ?: if (senderType == "courier") chat(r.int("sender_id"), r.int("receiver_id")) else chat(r.int("receiver_id"), r.int("sender_id"))
        messages.add(mutableMapOf("id" to nextId(messages), "chat_id" to id(chat), "sender_id" to r.int("sender_id"), "sender_type" to senderType,
            "receiver_id" to r.int("receiver_id"), "message" to text, "image" to image?.let { store("chat", "chat_${id(chat)}", it) },
            "is_read" to 0, "created_at" to now()))
        return ok("Pesan terkirim")
    }

    private fun chatList(courierId: Int) = chats.filter { num(it["courier_id"]).toInt() == courierId }.map { chat ->
        val list = messages.filter { num(it["chat_id"]).toInt() == id(chat) }
        val customer = customers.find { id(it) == num(chat["customer_id"]).toInt() }
        mapOf("chat_id" to id(chat), "other_user_id" to num(chat["customer_id"]).toInt(), "other_user_name" to customer?.get("name"),
            "last_message" to list.lastOrNull()?.let { m -> (m["message"] as String?).takeUnless { it.isNullOrEmpty() } ?: "[Gambar]" },
            "last_time" to (list.lastOrNull() ?: chat)["created_at"],
            "unread_count" to list.count { it["sender_type"] != "courier" && num(it["is_read"]).toInt() == 0 })
    }.sortedByDescending { it["last_time"].toString() }
}

fun main(args: Array<String>) {
    val port = ApiStandIn().start(args.firstOrNull()?.toInt() ?: 8089)
    println("API stand-in on http://127.0.0.1:$port/api/ (uploads /upload/, routes /route/)")
}
