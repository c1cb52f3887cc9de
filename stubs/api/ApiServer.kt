// Stand-in for the app's API backend https://api.sample.example, which can't be had here: an HTTPS server on
// 127.0.0.1:443 doing the work of the two endpoints the app posts to. The JVM hosts file stubs/hosts points the
// name here; start() makes a certificate for it and the trust store that lets the app's OkHttp accept it.
package api

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap

object ApiServer {
    /** UserId to push token, from POST /innovation/fcm/fetchtoken. */
    val tokens = ConcurrentHashMap<String, String>()

    /** MessageId to its read state (Token, IsRead), from POST /innovation/fcm/fetchmsgreadstatus. */
    val readStatus = ConcurrentHashMap<String, Map<String, String>>()

    private var server: HttpsServer? = null

    @Synchronized
    fun start() {
        if (server != null) return
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("api.sample.example").build()
        val trustStore = File.createTempFile("api-trust", ".p12").apply { deleteOnExit() }
        KeyStore.getInstance("PKCS12").run {
            load(null)
            setCertificateEntry("api", certificate.certificate)
            trustStore.outputStream().use { store(it, "changeit".toCharArray()) }
        }
        System.setProperty("javax.net.ssl.trustStore", trustStore.path)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(
                HandshakeCertificates.Builder().heldCertificate(certificate).build().sslContext()
            )
            createContext("/") { exchange -> exchange.use { handle(it) } }
            start()
        }
    }

    private fun handle(exchange: HttpExchange) {
        val form = exchange.requestBody.reader().readText().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val recorded: Map<String, String>? = when ("${exchange.requestMethod} ${exchange.requestURI.path}") {
            "POST /innovation/fcm/fetchtoken" -> {
                val userId = form["UserId"]
                val token = form["Token"]
                if (userId != null && token != null) {
                    tokens[userId] = token
                    mapOf("UserId" to userId, "Token" to tokens.getValue(userId))
                } else null
            }
            "POST /innovation/fcm/fetchmsgreadstatus" -> {
                val messageId = form["MessageId"]
                if (messageId != null && form["Token"] != null && form["IsRead"] != null) {
                    readStatus[messageId] = form.filterKeys { it == "Token" || it == "IsRead" }
                    readStatus.getValue(messageId) + ("MessageId" to messageId)
                } else null
            }
            else -> {
                exchange.sendResponseHeaders(404, -1)
                return
            }
        }
        if (recorded == null) {
            exchange.sendResponseHeaders(400, -1)
            return
        }
        println("api: recorded ${exchange.requestURI.path} $recorded")
        val body = Gson().toJson(mapOf("Code" to 0, "Data" to recorded)).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
    }
}
