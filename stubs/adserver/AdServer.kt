// Stand-in for the ad service (not rebuilt): a small GraphQL-over-HTTP server on loopback that
// answers the SDK's operations from ads.json (ads keyed by unit id), serves the creatives' images
// and keeps the events it got.
package adserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

class AdServer(private val dataDir: File, port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val data = JSONObject(File(dataDir, "ads.json").readText())
    private val usage = ConcurrentHashMap<String, AtomicInteger>()

    /** The params of every event received, in order. */
    val events = CopyOnWriteArrayList<JSONObject>()

    /** The path of every request received, in order. */
    val paths = CopyOnWriteArrayList<String>()

    /** Requests each app key may make before it is answered 401. */
    val usageLimits = ConcurrentHashMap<String, Int>()

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        data.optJSONObject("usageLimits")?.let { limits -> limits.keys().forEach { usageLimits[it] = limits.getInt(it) } }
        server.createContext("/images/") { exchange ->
            paths += exchange.requestURI.path
            val file = File(dataDir, exchange.requestURI.path.removePrefix("/"))
            if (file.isFile) respond(exchange, 200, file.readBytes(), "image/png")
            else respond(exchange, 404, "not found".toByteArray(), "text/plain")
        }
        server.createContext("/") { exchange -> answer(exchange) }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    fun eventCount(eventName: String) = events.count { it.optString("eventName") == eventName }

    private fun answer(exchange: HttpExchange) {
        paths += exchange.requestURI.path
        val key = exchange.requestHeaders.getFirst("Authorization").orEmpty()
        val limit = usageLimits[key]
        if (limit != null && usage.getOrPut(key) { AtomicInteger() }.incrementAndGet() > limit) {
            return respond(exchange, 401, error("usage limit exceeded"))
        }
        val request = JSONObject(exchange.requestBody.readBytes().decodeToString())
        val params = request.optJSONObject("variables")?.optJSONObject("params")
        val unit = data.getJSONObject("ads").optJSONObject(params?.optString("adType").orEmpty())
        val result = when (request.optString("operationName")) {
            "RemoteConfig" -> JSONObject().put("remoteConfig", JSONObject(data.getJSONObject("remoteConfig").toString()).put("timestamp", System.currentTimeMillis()))
            "RequestAds" -> JSONObject().put("ad", unit?.optJSONObject("ad") ?: JSONObject.NULL)
            "RequestAdList" -> JSONObject().put("ads", unit?.optJSONArray("list") ?: JSONArray())
            "Event" -> {
                params?.let { events += it }
                JSONObject().put("event", JSONObject().put("status", "ok"))
            }
            else -> return respond(exchange, 400, error("unknown operation"))
        }
        respond(exchange, 200, JSONObject().put("data", result).toString().replace("{{base}}", baseUrl))
    }

    private fun error(message: String) = JSONObject().put("errors", JSONArray().put(JSONObject().put("message", message))).toString()

    private fun respond(exchange: HttpExchange, status: Int, body: String) =
        respond(exchange, status, body.toByteArray(), "application/json")

    private fun respond(exchange: HttpExchange, status: Int, body: ByteArray, type: String) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}

/**
 * Runs the stand-in on its own: arguments are the port (default 18765) and the data folder.
 */
fun main(args: Array<String>) {
    val server = AdServer(File(args.getOrElse(1) { "stubs/adserver" }), args.getOrElse(0) { "18765" }.toInt()).start()
    println("ad server stand-in at ${server.baseUrl}")
}
