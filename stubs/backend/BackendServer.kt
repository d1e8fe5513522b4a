/*
 * Stand-in for the SDK's own HTTP backend, which can't be had here: a small server on the JDK's
 * com.sun.net.httpserver that answers every call of managers/ApiClient from in-memory state and
 * the catalog in catalog.json beside it. Point the SDK at it with
 * SelraTor.setProxyURL("http://127.0.0.1:PORT"). Run: main(port = 8787, catalog path?).
 */
package io.selrator.stubs.backend

import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import com.google.gson.reflect.TypeToken
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** A business error, answered as `{"error":{"code","message"}}` with [status]. */
class HttpError(val status: Int, val code: String, message: String) : Exception(message)

/** A raw reply (HTML page, redirect) instead of a JSON object. */
class Reply(val status: Int, val body: String, val type: String = "text/html", val location: String? = null)

class Request(
    val fn: String, val sub: String, val method: String, val body: Map<String, Any?>,
    val query: Map<String, String>, val headers: Map<String, String>, val state: BackendState, val baseUrl: String,
) {
    fun str(key: String): String? = (body[key] ?: query[key])?.toString()
    fun need(key: String): String = str(key)?.takeIf { it.isNotEmpty() } ?: throw HttpError(400, "MISSING_FIELD", "$key is required")
}

typealias Handler = (Request) -> Any?

val gson = GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).serializeNulls().disableHtmlEscaping().create()!!
private val mapType = object : TypeToken<Map<String, Any?>>() {}.type

fun parseJson(text: String): Map<String, Any?> = gson.fromJson(text, mapType) ?: emptyMap()

class BackendServer(port: Int = 0, catalogPath: String? = null) {
    val state = BackendState(parseJson(
        catalogPath?.let { File(it).readText() }
            ?: BackendServer::class.java.getResource("/backend/catalog.json")!!.readText()
    ))
    private val routes = HashMap<String, Handler>()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int get() = http.address.port
    val url: String get() = "http://127.0.0.1:$port"

    fun route(fn: String, handler: Handler) { routes[fn] = handler }

    init {
        coreRoutes(this)
        SurveyRoutes.register(this)
        http.executor = Executors.newCachedThreadPool { Thread(it, "stub-backend").apply { isDaemon = true } }
        http.createContext("/") { serve(it) }
        http.start()
    }

    fun stop() {
        http.stop(0)
        (http.executor as ExecutorService).shutdownNow()
    }

    private fun serve(ex: HttpExchange) = ex.use {
        val path = ex.requestURI.rawPath.replace(Regex("^/(functions/)?(v1/)?"), "").trimEnd('/')
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val kv = it.split('=', limit = 2)
            URLDecoder.decode(kv[0], "UTF-8") to URLDecoder.decode(kv.getOrElse(1) { "" }, "UTF-8")
        }
        val headers = ex.requestHeaders.entries.associate { it.key.lowercase() to it.value.joinToString(",") }
        val reply = try {
            val raw = ex.requestBody.readBytes().decodeToString()
            val body = if (raw.isBlank()) emptyMap() else runCatching { parseJson(raw) }
                .getOrElse { throw HttpError(400, "INVALID_JSON", "Body must be a JSON object") }
            var fn = path
            while (fn !in routes && fn.contains('/')) fn = fn.substringBeforeLast('/')
            val handler = routes[fn] ?: throw HttpError(404, "NOT_FOUND", "Unknown function: $path")
            val req = Request(fn, path.removePrefix(fn).trim('/'), ex.requestMethod, body, query, headers,
                state, "http://${headers["host"] ?: "127.0.0.1:$port"}")
            val out = synchronized(state) {
                state.log += Call(fn, body + query, headers)
                handler(req)
            }
            out as? Reply ?: Reply(200, gson.toJson(out ?: emptyMap<String, Any>()), "application/json")
        } catch (e: HttpError) {
            Reply(e.status, gson.toJson(mapOf("error" to mapOf("code" to e.code, "message" to e.message))), "application/json")
        } catch (e: Exception) {
            Reply(500, gson.toJson(mapOf("error" to mapOf("code" to "INTERNAL", "message" to e.toString()))), "application/json")
        }
        val bytes = reply.body.toByteArray()
        ex.responseHeaders.add("Content-Type", "${reply.type}; charset=utf-8")
        reply.location?.let { ex.responseHeaders.add("Location", it) }
        ex.sendResponseHeaders(reply.status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}

fun main(args: Array<String>) {
    val server = BackendServer(args.getOrNull(0)?.toInt() ?: 8787, args.getOrNull(1))
    println("Stub backend on ${server.url} (SelraTor.setProxyURL(\"${server.url}\"))")
    Thread.currentThread().join()
}
