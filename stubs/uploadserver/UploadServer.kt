// Stand-in for the upload service that fileUpload talks to (a server that can't be had here): a small
// HTTP server on 127.0.0.1. GET /auth?b=B&path=P tells where to put the file, PUT /files/B/P stores it.
package uploadserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder

/** Arguments: the port (0: any free one) and the folder that keeps the uploads. */
fun main(args: Array<String>) {
    val server = UploadServer.start(args.getOrElse(0) { "0" }.toInt(), File(args.getOrElse(1) { "uploads" }))
    println("authUrl: http://127.0.0.1:${server.address.port}/auth")
}

object UploadServer {
    fun start(port: Int, folder: File): HttpServer {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/auth") { exchange ->
            val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { it.contains("=") }
                .associate { URLDecoder.decode(it.substringBefore("="), "utf-8") to URLDecoder.decode(it.substringAfter("="), "utf-8") }
            val path = query["path"]
            if (path.isNullOrEmpty()) {
                reply(exchange, 400, "no path")
            } else {
                val filePath = listOf(query["b"] ?: "", path).filter { it.isNotEmpty() }.joinToString("/")
                val url = URI("http", null, "127.0.0.1", server.address.port, "/files/$filePath", null, null)
                reply(exchange, 200, "{\"url\": \"${url.toASCIIString()}\"}")
            }
        }
        server.createContext("/files/") { exchange ->
            if (exchange.requestMethod != "PUT") {
                reply(exchange, 405, "PUT only")
            } else {
                val file = File(folder, exchange.requestURI.path.removePrefix("/files/"))
                file.parentFile.mkdirs()
                file.writeBytes(exchange.requestBody.readBytes())
                reply(exchange, 200, "")
            }
        }
        server.start()
        return server
    }

    private fun reply(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
