package com.ralsavia.core.data

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections

/** A test HTTP server on 127.0.0.1: [route] answers a path and query with a body, or null for 404. */
class Loopback(private val route: (path: String, query: String) -> ByteArray?) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    /** Every request as "path?query", in arrival order. */
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())
    val base: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex ->
            val path = ex.requestURI.path
            val query = ex.requestURI.rawQuery.orEmpty()
            requests += "$path?$query"
            val body = route(path, query)
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { ex.responseBody.write(it) }
            ex.close()
        }
        server.start()
    }

    private var closed = false

    override fun close() {
        if (!closed) server.stop(0)
        closed = true
    }
}
