/*
 * Stand-in for the app's API and pages servers, which can't be had here: one small HTTPS server on
 * loopback (mockwebserver3, with a certificate authority from okhttp-tls) that does their work for
 * what the app calls. It signs devices in and issues, rotates and refuses tokens, answers the OTA
 * release query with the digest and Ed25519 signature of a published package, serves published
 * files (packages, their .sig sidecars, APKs) and the update manifest, and keeps the client errors
 * and analytics batches it is sent (refusing as many analytics batches as a test asks). Runs point
 * the registry's base-URL parameters at baseUrl and trust the CA with trustInstalledCa(), as a
 * device trusts an installed CA.
 */
package com.veldanor.stubs

import java.io.Closeable
import java.net.InetAddress
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.HttpsURLConnection
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONArray
import org.json.JSONObject

class ApiServer : Closeable {
    /** The release signer's keys; its public half is the OTA root that runs configure. */
    val signingKeys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    /** The raw 32-byte Ed25519 public key of the release signer, base64, as the registry takes it. */
    val rootPublicKey: String = Base64.getEncoder().encodeToString(signingKeys.public.encoded.takeLast(32).toByteArray())

    private val ca = HeldCertificate.Builder().certificateAuthority(0).commonName("stub-ca").build()
    private val serverCertificate = HeldCertificate.Builder()
        .addSubjectAlternativeName("localhost")
        .addSubjectAlternativeName(InetAddress.getLoopbackAddress().hostAddress)
        .signedBy(ca)
        .build()
    private val server = MockWebServer()

    /** Access token to device id, and live (unspent) refresh token to device id. */
    private val accessTokens = ConcurrentHashMap<String, String>()
    private val refreshTokens = ConcurrentHashMap<String, String>()
    private val files = ConcurrentHashMap<String, ByteArray>()
    @Volatile private var otaRelease: JSONObject? = null
    @Volatile private var updateManifest: JSONObject? = null

    val clientErrors = CopyOnWriteArrayList<JSONObject>()
    val analyticsEvents = CopyOnWriteArrayList<JSONObject>()
    /** How many of the next analytics batches to refuse with 503, as a server that is down does. */
    @Volatile var refuseAnalyticsBatches = 0
    val requests = CopyOnWriteArrayList<RecordedRequest>()

    val baseUrl: String get() = server.url("/").toString().trimEnd('/')
    val updateManifestUrl: String get() = "$baseUrl/files/releases/android/official/latest.json"

    fun start(): ApiServer {
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(serverCertificate, ca.certificate).build().sslSocketFactory())
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                return route(request)
            }
        }
        server.start(InetAddress.getLoopbackAddress(), 0)
        return this
    }

    /** Makes HttpsURLConnection trust this server's CA, as a device trusts an installed one. */
    fun trustInstalledCa(): ApiServer {
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(ca.certificate).build().sslSocketFactory(),
        )
        return this
    }

    /** Signs bytes with the release key: what a release pipeline does before publishing. */
    fun sign(bytes: ByteArray): ByteArray =
        Signature.getInstance("Ed25519").run { initSign(signingKeys.private); update(bytes); sign() }

    /** Serves bytes at path; returns the file's https URL. */
    fun publishFile(path: String, bytes: ByteArray): String {
        files[path] = bytes
        return "$baseUrl$path"
    }

    /**
     * Publishes an OTA package for build: the package, its signature as a .sig sidecar, and the
     * release answer with its digest (and the signature inline unless sidecarOnly).
     */
    fun publishOta(build: Int, bytes: ByteArray, minBridge: Int = 1, sidecarOnly: Boolean = false) {
        val url = publishFile("/files/ota/android/$build.nshpkg", bytes)
        val signature = Base64.getEncoder().encodeToString(sign(bytes))
        publishFile("/files/ota/android/$build.nshpkg.sig", signature.toByteArray())
        otaRelease = JSONObject()
            .put("build", build)
            .put("url", url)
            .put("sha256", sha256Hex(bytes))
            .put("minBridge", minBridge)
            .apply { if (!sidecarOnly) put("signatureEd25519", signature) }
    }

    /** Publishes an APK and the update manifest that names it. */
    fun publishApk(build: Int, version: String, apk: ByteArray) {
        val url = publishFile("/files/releases/android/official/app-$build.apk", apk)
        updateManifest = JSONObject()
            .put("build", build)
            .put("version", version)
            .put("url", url)
            .put("sha256", sha256Hex(apk))
    }

    /** Signs a device in directly, as a completed sign-in would; returns (access, refresh). */
    fun issueSession(deviceId: String): JSONObject {
        val access = "at-" + UUID.randomUUID()
        val refresh = "rt-" + UUID.randomUUID()
        accessTokens[access] = deviceId
        refreshTokens[refresh] = deviceId
        return JSONObject()
            .put("accessToken", access)
            .put("refreshToken", refresh)
            .put("expiresAt", System.currentTimeMillis() + 3_600_000L)
    }

    fun isAccessTokenLive(token: String): Boolean = accessTokens.containsKey(token)

    private fun route(request: RecordedRequest): MockResponse {
        val path = request.url.encodedPath
        val body = request.body?.utf8().orEmpty()
        return when {
            request.method == "GET" && files.containsKey(path) ->
                MockResponse.Builder().code(200).body(okio.Buffer().write(files.getValue(path))).build()
            request.method == "GET" && path == "/files/releases/android/official/latest.json" ->
                updateManifest?.let { json(200, it) } ?: MockResponse.Builder().code(404).build()
            request.method == "GET" && path == "/v1/release/ota" -> {
                val release = otaRelease
                val otaBuild = request.url.queryParameter("otaBuild")?.toIntOrNull() ?: 0
                if (release == null || release.getInt("build") <= otaBuild) {
                    MockResponse.Builder().code(204).build()
                } else {
                    json(200, JSONObject().put("data", release))
                }
            }
            request.method == "POST" && path == "/v1/client-errors" -> {
                clientErrors += JSONObject(body)
                MockResponse.Builder().code(204).build()
            }
            request.method == "POST" && path == "/v1/analytics/events" && refuseAnalyticsBatches > 0 -> {
                refuseAnalyticsBatches--
                MockResponse.Builder().code(503).build()
            }
            request.method == "POST" && path == "/v1/analytics/events" -> {
                val events = JSONObject(body).optJSONArray("events") ?: JSONArray()
                for (i in 0 until events.length()) analyticsEvents += events.getJSONObject(i)
                MockResponse.Builder().code(204).build()
            }
            request.method == "POST" && path == "/v1/auth/one-tap" -> {
                val deviceId = request.headers["X-Device-Id"] ?: JSONObject(body).optString("deviceId")
                if (deviceId.isNullOrBlank()) json(400, JSONObject().put("error", "device_required"))
                else json(200, issueSession(deviceId))
            }
            request.method == "POST" && path == "/v1/auth/refresh" -> {
                // A refresh token is spent by its first use; unknown or spent ones are refused.
                val deviceId = refreshTokens.remove(JSONObject(body).optString("refreshToken"))
                if (deviceId == null) json(401, JSONObject().put("error", "invalid_grant"))
                else json(200, issueSession(deviceId))
            }
            else -> MockResponse.Builder().code(404).build()
        }
    }

    private fun json(code: Int, body: JSONObject): MockResponse =
        MockResponse.Builder().code(code).addHeader("Content-Type", "application/json").body(body.toString()).build()

    override fun close() {
        server.close()
    }

    companion object {
        fun sha256Hex(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }
}
