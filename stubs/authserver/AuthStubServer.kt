/*
 * Stand-in for the app's sign-in server, to be run on this machine (README: "Stand-ins").
 * It answers POST api/auth/send_code and api/auth/login with the app's ApiResponse JSON:
 * send_code issues a six-digit code for the phone (printed, as no SMS is sent), login accepts
 * that phone and code once and returns a token. An empty phone or a wrong code gets a failing
 * code with a message.
 */
package authserver

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class AuthStubServer(port: Int) {
    private val gson = Gson()
    private val random = SecureRandom()
    private val codes = ConcurrentHashMap<String, String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    init {
        server.createContext("/api/auth/send_code") { ex -> reply(ex, sendCode(read(ex))) }
        server.createContext("/api/auth/login") { ex -> reply(ex, login(read(ex))) }
    }

    /** The code last issued for [phone], as the SMS would carry it. */
    fun issuedCode(phone: String): String? = codes[phone]

    fun start() = server.start()

    fun stop() = server.stop(0)

    private fun sendCode(req: JsonObject): Map<String, Any?> {
        val phone = req.text("phone")
        if (phone.isEmpty()) return failure(400, "手机号不能为空")
        val code = "%06d".format(random.nextInt(1_000_000))
        codes[phone] = code
        println("verification code for $phone: $code")
        return mapOf("code" to 200, "message" to "验证码已发送", "data" to null)
    }

    private fun login(req: JsonObject): Map<String, Any?> {
        val phone = req.text("phone")
        if (phone.isEmpty()) return failure(400, "手机号不能为空")
        if (codes[phone] == null || codes[phone] != req.text("verify_code")) return failure(401, "验证码错误")
        codes.remove(phone)
        val data = mapOf("token" to UUID.randomUUID().toString(), "phone" to phone)
        return mapOf("code" to 200, "message" to "登录成功", "data" to data)
    }

    private fun failure(code: Int, message: String) = mapOf("code" to code, "message" to message)

    private fun JsonObject.text(name: String): String =
        get(name)?.takeUnless { it.isJsonNull }?.asString?.trim().orEmpty()

    private fun read(ex: HttpExchange): JsonObject =
        ex.requestBody.reader(Charsets.UTF_8).use { gson.fromJson(it, JsonObject::class.java) } ?: JsonObject()

    private fun reply(ex: HttpExchange, body: Map<String, Any?>) {
        val bytes = gson.toJson(body).toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: 18080
    AuthStubServer(port).start()
    println("sign-in stand-in listening on 127.0.0.1:$port")
}
