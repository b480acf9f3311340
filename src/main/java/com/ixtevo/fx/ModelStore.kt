/*
 * Keeps a signed offline model package, drawn from bundled assets, a stored copy or a download
 * over HTTPS. Every source ends in verify, which checks the manifest, hands the payload, signature
 * and hash to PackageVerifier and parses the model. Stored copies are JSON holding the base64
 * payload beside the raw manifest text, in two AtomicFiles, active and previous, which activate
 * and rollback swap between.
 */
package com.ixtevo.fx

import android.content.Context
import android.util.AtomicFile
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.ixtevo.fx.intelligence.OfflineModel
import com.ixtevo.fx.security.PackageVerifier
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.util.Base64
import java.util.concurrent.TimeUnit

class ModelStore(private val context: Context) {
    data class Candidate(val payload: ByteArray, val manifest: String, val model: OfflineModel)

    private val verifier = PackageVerifier(context.assets.open("model-public.der").use { it.readBytes() })
    private val active = AtomicFile(File(context.filesDir, "active-model-package.json"))
    private val previous = AtomicFile(File(context.filesDir, "previous-model-package.json"))
    /**
     * OkHttp will not follow redirects that switch between HTTP and HTTPS.
     */
    private val client = OkHttpClient.Builder().callTimeout(20, TimeUnit.SECONDS).followSslRedirects(false).build()

    private fun verify(payload: ByteArray, manifest: String): Candidate {
        val parsed = JsonParser.parseString(manifest).asJsonObject
        // Any manifest naming another model id or payload file fails here with
        // IllegalArgumentException.
        require(parsed["id"].asString == "direction-h1" && parsed["file"].asString == "model.json")
        verifier.verify(payload, parsed["signature"].asString, parsed["sha256"].asString)
        val model = OfflineModel.fromJson(payload.toString(Charsets.UTF_8))
        // The version inside the parsed model must equal the manifest's version string.
        require(model.parameters.version == parsed["version"].asString)
        return Candidate(payload, manifest, model)
    }

    private fun bundled() = verify(context.assets.open("model.json").use { it.readBytes() }, context.assets.open("model-manifest.json").bufferedReader().use { it.readText() })

    private fun decode(bytes: ByteArray): Candidate {
        val json = JsonParser.parseString(bytes.toString(Charsets.UTF_8)).asJsonObject
        val payload = Base64.getDecoder().decode(json["payload"].asString)
        return verify(payload, json["manifest"].asString)
    }

    /**
     * Falls back to the bundled assets when the active file is absent or fails to decode or
     * verify.
     */
    fun load(): Candidate = if (active.baseFile.exists()) runCatching { decode(active.readFully()) }.getOrElse { bundled() } else bundled()

    private fun fetchBytes(name: String, maxBytes: Long): ByteArray = client.newCall(Request.Builder().url("https://model-host.example/models/direction-h1/$name").build()).execute().use { response ->
        check(response.isSuccessful) { "Model server HTTP ${response.code}" }
        val stream = response.body!!.source()
        // Buffer one byte past the limit so an oversized package is detected without reading it all
        stream.request(maxBytes + 1)
        // With maxBytes 1_000_000, a body that fills 1_000_001 buffered bytes is rejected.
        require(stream.buffer.size <= maxBytes) { "Package exceeds size limit" }
        stream.buffer.readByteArray()
    }

    fun fetch(): Candidate = verify(fetchBytes("model.json", 1_000_000), fetchBytes("model-manifest.json", 16_000).toString(Charsets.UTF_8))

    private fun write(file: AtomicFile, candidate: Candidate) {
        val text = JsonObject().apply {
            addProperty("payload", Base64.getEncoder().encodeToString(candidate.payload))
            addProperty("manifest", candidate.manifest)
        }.toString()
        val stream = file.startWrite()
        try {
            stream.write(text.toByteArray(Charsets.UTF_8))
            file.finishWrite(stream)
        } catch (e: Exception) {
            // failWrite discards the partial write, so the earlier file content survives.
            file.failWrite(stream)
            throw e
        }
    }

    /**
     * Saves whatever load currently serves, possibly the bundled package, as previous before
     * replacing active.
     */
    fun activate(candidate: Candidate) { verify(candidate.payload, candidate.manifest); write(previous, load()); write(active, candidate) }
    /**
     * Previous is left unchanged, so repeated rollbacks restore the same package.
     */
    fun rollback(): Candidate { check(previous.baseFile.exists()) { "No previous package saved" }; return decode(previous.readFully()).also { write(active, it) } }
}
