/*
 * Exercises ModelStore's checks on signed model packages, using the bundled model.json asset as
 * the 1.0.0 baseline. payload is that asset with its version rewritten to 2.0.0. manifest() signs
 * given bytes with the RSA key in stubs/model-signing-key.pem and records their SHA-256, file name
 * and version, so each test can build a package that passes and then spoil one part of it. The
 * first test goes through activate and rollback; the second writes active-model-package.json
 * itself and checks what load falls back to.
 */
package com.ixtevo.fx

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.gson.JsonObject
import com.ixtevo.fx.intelligence.OfflineModel
import java.io.File
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ModelStoreTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The replace matches only the exact text "version":"1.0.0" with no spaces; if it found
     * nothing, the payload would still say 1.0.0 and every 2.0.0 assertion would fail.
     */
    private val payload = context.assets.open("model.json").use { it.readBytes() }.toString(Charsets.UTF_8)
        .replace("\"version\":\"1.0.0\"", "\"version\":\"2.0.0\"").toByteArray()

    /** A manifest for [bytes] signed with the stand-ins' key, as the model host serves it. */
    private fun manifest(bytes: ByteArray, version: String = "2.0.0"): String {
        // Drops the BEGIN and END lines; the MIME decoder skips the line breaks left in the base64
        // body.
        val pem = File("stubs/model-signing-key.pem").readText().replace(Regex("-----[A-Z ]+-----"), "")
        val key = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(pem)))
        val signature = Signature.getInstance("SHA256withRSA").run { initSign(key); update(bytes); sign() }
        return JsonObject().apply {
            addProperty("id", "direction-h1"); addProperty("file", "model.json"); addProperty("version", version)
            // Lowercase hex with two digits per byte, so a byte 0x0a is written as "0a".
            addProperty("sha256", MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) })
            addProperty("signature", Base64.getEncoder().encodeToString(signature))
        }.toString()
    }
    private fun version(candidate: ModelStore.Candidate) = candidate.model.parameters.version

    @Test fun activationVerifiesAndRollbackRestoresWhatRan() {
        val store = ModelStore(context)
        assertEquals("1.0.0", version(store.load()))
        // Nothing has been activated yet, so there is nothing to roll back to.
        assertThrows(IllegalStateException::class.java) { store.rollback() }
        val v2 = ModelStore.Candidate(payload, manifest(payload), OfflineModel.fromJson(payload.toString(Charsets.UTF_8)))
        // Each copy spoils exactly one thing. The extra trailing space leaves the hash and
        // signature covering the old bytes. The 3.0.0 manifest is validly signed but disagrees
        // with the model's 2.0.0. The renamed file no longer says model.json.
        listOf(
            v2.copy(payload = payload + ' '.code.toByte()),
            v2.copy(manifest = manifest(payload, "3.0.0")),
            v2.copy(manifest = v2.manifest.replace("model.json", "other.json")),
        ).forEach { assertThrows(IllegalArgumentException::class.java) { store.activate(it) } }
        // Refused activations must leave the loaded model unchanged.
        assertEquals("1.0.0", version(store.load()))
        store.activate(v2)
        // A new store instance reads 2.0.0, so the activation outlives the object that performed
        // it.
        assertEquals("2.0.0", version(ModelStore(context).load()))
        // rollback returns what ran before, and load afterwards agrees with it.
        assertEquals("1.0.0", version(store.rollback()))
        assertEquals("1.0.0", version(store.load()))
    }

    @Test fun loadFallsBackToTheBundledPackageWhenTheActiveOneIsTampered() {
        val active = File(context.filesDir, "active-model-package.json")
        // Writes the layout the store reads back: the payload as base64, plus the manifest as a
        // JSON string.
        fun save(bytes: ByteArray, manifest: String) = active.writeText(JsonObject().apply {
            addProperty("payload", Base64.getEncoder().encodeToString(bytes)); addProperty("manifest", manifest)
        }.toString())
        save(payload, manifest(payload))
        assertEquals("2.0.0", version(ModelStore(context).load()))
        val tampered = payload.toString(Charsets.UTF_8).replace("\"temperature\":1.0", "\"temperature\":2.0").toByteArray()
        // The bytes now differ from the ones the manifest's hash and signature cover.
        save(tampered, manifest(payload))
        assertEquals("1.0.0", version(ModelStore(context).load()))
        // The hash and signature still match, but the manifest's version no longer agrees with the
        // model's.
        save(payload, manifest(payload).replace("2.0.0", "1.0.0"))
        assertEquals("1.0.0", version(ModelStore(context).load()))
        // Unparseable JSON also falls back to the bundled model instead of throwing.
        active.writeText("{")
        assertEquals("1.0.0", version(ModelStore(context).load()))
    }
}
