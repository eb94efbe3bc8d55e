// Stand-in for the app's server (not available here), on 127.0.0.1:8765: a licence per device
// (identifierForVendor) and the four endpoints of SubscriptionGateway; POSTs must be signed.
package io.leaf.stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.leaf.core.security.impl.HashSecurityDomain
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

class SubscriptionServer {
    data class Licence(val expiresAt: Long = 0, val maxProfiles: Int = 0)

    /** The licence of each device; a new device has none (expiresAt 0). */
    val licences = ConcurrentHashMap<String, Licence>()
    private val purchases = ConcurrentHashMap<String, Licence>()
    private val gson = Gson()
    private val securityDomain = HashSecurityDomain()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 8765), 0)

    init {
        server.createContext("/") { exchange ->
            try {
                answer(exchange)
            } finally {
                exchange.close()
            }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    /** Records a purchase made with the Google account whose token is jwt. */
    fun registerPurchase(jwt: String, licence: Licence) {
        purchases[jwt] = licence
    }

    private fun answer(exchange: HttpExchange) {
        val query = if (exchange.requestMethod == "GET") exchange.requestURI.rawQuery
        else exchange.requestBody.readBytes().decodeToString()
        val params = query.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
            val (key, value) = it.split("=", limit = 2).map { part -> URLDecoder.decode(part, "UTF-8") }
            key to value
        }
        val device = params["identifierForVendor"].orEmpty()
        val licence = licences[device] ?: Licence()
        val path = exchange.requestURI.path
        if (path == "/subscription") {
            return send(exchange, 200, subscription(licence))
        }
        if (params["hash"] != securityDomain.sign(params - "hash")) {
            return send(exchange, 403, error(403, "Access denied", "The request is not signed"))
        }
        when (path) {
            "/license/expiration" -> {
                val endedTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                    .parse(params.getValue("licenseEndedTime"))!!
                licences[device] = licence.copy(expiresAt = endedTime.time / 1000)
                send(exchange, 200, mapOf("success" to true))
            }
            "/license/profiles" -> {
                licences[device] = licence.copy(maxProfiles = params.getValue("maxProfiles").toInt())
                send(exchange, 200, mapOf("success" to true))
            }
            "/subscription/restore" -> {
                val jwt = params["jwt"].orEmpty()
                if (jwt.isEmpty()) {
                    return send(exchange, 400, error(400, "Google account required", "The Google account has no token"))
                }
                val restored = purchases[jwt]?.also { licences[device] = it } ?: Licence()
                send(exchange, 200, mapOf(
                    "success" to true, "expiresAt" to restored.expiresAt, "profilesAmount" to restored.maxProfiles
                ))
            }
            else -> send(exchange, 404, error(404, "Not found", path))
        }
    }

    private fun subscription(licence: Licence): Map<String, Any> {
        val active = licence.expiresAt * 1000 > System.currentTimeMillis()
        val information = if (active) mapOf(
            "title" to "Premium", "plan" to "PREMIUM",
            "message" to "Premium until ${SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(licence.expiresAt * 1000))}"
        ) else mapOf("title" to "Free", "plan" to "FREE", "message" to "No licence on this device")
        return mapOf(
            "success" to true, "information" to information,
            "license" to mapOf("expiresAt" to licence.expiresAt, "maxProfiles" to licence.maxProfiles),
            "shouldShowRestore" to true, "products" to emptyList<Any>(), "existPromotionProducts" to false
        )
    }

    private fun error(code: Int, header: String, message: String) =
        mapOf("success" to false, "errorCode" to code, "errorHeader" to header, "errorMsg" to message)

    private fun send(exchange: HttpExchange, status: Int, body: Map<String, Any>) {
        val bytes = gson.toJson(body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
