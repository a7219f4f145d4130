/*
 * STAND-IN for the licence server, which cannot be had here. It is not the real server: it serves
 * the two endpoints PaywallActivity calls on 127.0.0.1 so the licence screen can run under
 * Robolectric. verify_license.php always refuses (no licence is ever valid here);
 * register_purchase_intent.php records the e-mail and device_id it receives and answers OK.
 */
package com.example.iceemergency.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Collections
import org.json.JSONObject

class LicenseServerStub private constructor(private val server: HttpServer) {

    data class IntentoAcquisto(val emailPersonale: String?, val deviceId: String?)

    /** Every form received, endpoint name first; the purchase intents recorded so far. */
    val richieste: MutableList<Pair<String, Map<String, String>>> = Collections.synchronizedList(mutableListOf())
    val intentiAcquisto: MutableList<IntentoAcquisto> = Collections.synchronizedList(mutableListOf())

    /** What PaywallActivity takes as its server address (the ice.license.server property). */
    val indirizzo: String get() = "http://127.0.0.1:${server.address.port}/app_api"

    init {
        server.createContext("/app_api/verify_license.php") { rispondi(it, "verify_license.php") {
            JSONObject()
                .put("status", "ERROR")
                .put("stato", "non attiva")
                .put("message", "Nessuna licenza valida per questo dispositivo")
                .toString()
        } }
        server.createContext("/app_api/register_purchase_intent.php") { rispondi(it, "register_purchase_intent.php") { form ->
            intentiAcquisto.add(IntentoAcquisto(form["email_personale"], form["device_id"]))
            "OK"
        } }
        server.start()
    }

    private fun rispondi(scambio: HttpExchange, endpoint: String, risposta: (Map<String, String>) -> String) {
        val form = scambio.requestBody.bufferedReader().readText()
            .split("&").filter { it.contains("=") }
            .associate { it.substringBefore("=").decodifica() to it.substringAfter("=").decodifica() }
        richieste.add(endpoint to form)
        println("[licence stand-in] $endpoint $form")
        val corpo = risposta(form).toByteArray()
        scambio.sendResponseHeaders(200, corpo.size.toLong())
        scambio.responseBody.use { it.write(corpo) }
    }

    private fun String.decodifica() = URLDecoder.decode(this, "UTF-8")

    fun ferma() = server.stop(0)

    companion object {
        /** Starts the stand-in on a free port of 127.0.0.1. */
        fun avvia() = LicenseServerStub(HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0))
    }
}
