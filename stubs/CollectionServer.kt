/*
 * Stand-in for the collection server, which is out of reach here: an HTTP server on 127.0.0.1, on a
 * port that is free when it starts. It takes the JSON bodies POSTed to /formAnalytics/, keeps and
 * prints each in the order received, and answers 200 with a JSON object that counts them.
 */
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Collections

object CollectionServer {
    val bodies: MutableList<String> = Collections.synchronizedList(ArrayList())

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/formAnalytics/") { exchange ->
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val status = if (exchange.requestMethod == "POST") 200 else 405
            if (status == 200) {
                bodies.add(body)
                println(body)
            }
            val answer = "{\"received\":${bodies.size}}".toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        start()
    }

    val url = "http://127.0.0.1:${server.address.port}/formAnalytics/"

    /** Waits up to ten seconds for count bodies in all, and returns those received. */
    fun await(count: Int): List<String> {
        val end = System.currentTimeMillis() + 10000
        while (bodies.size < count && System.currentTimeMillis() < end) Thread.sleep(20)
        return bodies.toList()
    }
}
