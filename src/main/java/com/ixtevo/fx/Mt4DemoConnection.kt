package com.ixtevo.fx

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * MT4 demo pairing with the FXDESK pairing server: the broker directory, the pairing kept on the
 * device (shared preferences "mt4-demo", key "pairing", as JSON) and the server calls. The calls
 * block; run them off the main thread.
 */
class Mt4DemoConnection(context: Context) {
    val brokers = listOf(
        ListedBroker("icmarkets", "IC Markets", "https://www.icmarkets.com", "ICMarkets"),
        ListedBroker("pepperstone", "Pepperstone", "https://pepperstone.com", "Pepperstone"),
        ListedBroker("xm", "XM", "https://www.xm.com", "XMGlobal"),
    )
    private val prefs = context.getSharedPreferences("mt4-demo", Context.MODE_PRIVATE)
    private val gson = Gson()
    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .callTimeout(15, TimeUnit.SECONDS)
        .build()

    fun load(): DemoPairing? = prefs.getString("pairing", null)?.let { gson.fromJson(it, DemoPairing::class.java) }

    fun save(pairing: DemoPairing) = prefs.edit().putString("pairing", gson.toJson(pairing)).apply()

    fun create(brokerId: String): DemoPairing = gson.fromJson(
        call(Request.Builder().url("$SERVER/api/pairings").post(gson.toJson(mapOf("brokerId" to brokerId)).toRequestBody(JSON))),
        DemoPairing::class.java,
    )

    /** The server's JSON: fresh, receivedAt (epoch seconds, absent before any telemetry) and telemetry (null until then). */
    fun status(pairing: DemoPairing): JsonObject =
        JsonParser.parseString(call(authorized(pairing, "/status").get())).asJsonObject

    /** A pairing the server no longer knows (404, e.g. expired) counts as ended, so the device can still forget it. */
    fun revoke(pairing: DemoPairing) {
        call(authorized(pairing, "/revoke").post(ByteArray(0).toRequestBody()), allowMissing = true)
        prefs.edit().remove("pairing").apply()
    }

    private fun authorized(pairing: DemoPairing, suffix: String) = Request.Builder()
        .url("$SERVER/api/pairings/${pairing.id}$suffix")
        .header("Authorization", "Bearer ${pairing.deviceToken}")

    private fun call(request: Request.Builder, allowMissing: Boolean = false): String =
        client.newCall(request.build()).execute().use { response ->
            if (!response.isSuccessful && !(allowMissing && response.code == 404)) error("Pairing server HTTP ${response.code}")
            response.body!!.string()
        }

    private companion object {
        const val SERVER = "https://fxdesk.example"
        val JSON = "application/json".toMediaType()
    }
}
