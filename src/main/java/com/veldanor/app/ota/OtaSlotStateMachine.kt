/*
 * Checks a release endpoint for an OTA update, downloads and verifies the package, and hands
 * verified packages to an OtaSlotEngine that keeps the slot state. checkForUpdate runs in a fixed
 * order: consent check, manifest fetch, streamed download into a temporary file, optional sidecar
 * signature fetch, SHA-256 and signature checks, then staging. Signatures are checked against root
 * keys resolved once at construction, either directly as Ed25519 or through an NshTrust class
 * loaded by reflection. When launch selection or a runtime failure causes a rollback, a report is
 * posted on a single background thread, and only if consent is given.
 */
package com.veldanor.app.ota

import android.content.Context
import android.util.Base64
import com.veldanor.app.bridge.BridgeCallSupport
import com.veldanor.app.consent.ConsentManager
import com.veldanor.host.HostParameters
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.lang.reflect.InvocationTargetException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

/**
 * OTA 槽位状态机：更新检查与下载、包验签、启动槽位选择及回滚上报。
 */
class OtaSlotStateMachine(
    context: Context,
    private val bundledBuild: Int,
    private val shellVersion: String,
    private val channel: String,
    private val bridgeVersion: Int,
    private val consentManager: ConsentManager,
    private val apiBaseUrl: String = "",
    configuredRootPublicKey: String? = null,
    private val enforceSignature: Boolean = true,
) {
    /**
     * Size limits shared by the download, the sidecar fetch and the stream copy helper.
     */
    companion object {
        const val EMBEDDED_OTA_ROOT_PUBLIC_KEY = ""
        private val NSH_PKG_MAGIC = byteArrayOf(0x4E, 0x53, 0x48, 0x50)
        /**
         * 8 KiB (8192 bytes) cap for a sidecar signature body.
         */
        private const val MAX_SIG_BYTES: Long = 8L * 1024L

        /**
         * 50 MiB (52,428,800 bytes) cap on a downloaded OTA package.
         */
        const val MAX_OTA_PACKAGE_BYTES: Long = 50L * 1024L * 1024L

        /**
         * Copies in 16 KiB chunks and adds each chunk to the running total before writing it, so a
         * chunk that crosses the cap is never written. For example, with maxBytes 8192, a first
         * read of 9000 bytes throws and the output stays empty. It flushes the output but closes
         * neither stream, so callers keep ownership of both.
         */
        @Throws(IOException::class, SecurityException::class)
        internal fun copyStreamWithLimit(
            input: InputStream,
            output: OutputStream,
            maxBytes: Long = MAX_OTA_PACKAGE_BYTES,
        ): Long {
            val buffer = ByteArray(16 * 1024)
            var total = 0L
            while (true) {
                val read = input.read(buffer)
                // A return of -1 (end of stream) ends the copy, and so does a zero-length read.
                if (read <= 0) break
                total += read
                if (total > maxBytes) {
                    throw SecurityException("OTA 更新包体积超过上限 ($maxBytes bytes)")
                }
                output.write(buffer, 0, read)
            }
            output.flush()
            return total
        }
    }

    /**
     * Keeps the application context, so this object does not hold on to a shorter-lived context
     * such as an activity.
     */
    private val appContext = context.applicationContext
    private val otaRootDir: File = File(appContext.filesDir, "")
    private val trustDir: File = File(otaRootDir, "trust")
    /**
     * Resolved once here, so later changes to the manifest metadata are not picked up. The list
     * can be empty, and every verification path rejects or fails in that case.
     */
    private val rootPublicKeysRaw: List<String> = resolveConfiguredRootKeys(configuredRootPublicKey)
    private val engine = OtaSlotEngine(
        otaRootDir,
        bundledBuild,
        bridgeVersion,
    )

    /**
     * A single worker thread, so rollback reports are sent one at a time and off the caller's
     * thread.
     */
    private val reporterExecutor = Executors.newSingleThreadExecutor()

    /**
     * Interrupts a report in flight and drops queued ones; after this, scheduleRollbackReport
     * returns without queuing.
     */
    fun shutdown() {
        reporterExecutor.shutdownNow()
    }

    /**
     * Queues a rollback report only when the engine's decision carries both a rolled-back build
     * and a reason.
     */
    fun selectOnLaunch(): OtaSlotEngine.LaunchDecision {
        val decision = engine.selectOnLaunch()
        decision.rolledBackBuild?.let { build ->
            decision.rollbackReason?.let { reason -> scheduleRollbackReport(build, reason) }
        }
        return decision
    }

    /**
     * Runs the engine's slot integrity check first, then opens the package through a fresh
     * NshTrust instance. Constructors are tried in order: one taking a File, one taking a String
     * path, then one taking no arguments. The opened package object is returned to the caller,
     * while the trust instance is always closed in the finally block.
     */
    @Throws(SecurityException::class)
    fun openVerifiedPackage(packageFile: File): Any {
        engine.verifySlotIntegrity(packageFile)

        val klass = try {
            Class.forName("com.melritec.nsh.NshTrust")
        } catch (ex: ClassNotFoundException) {
            throw SecurityException("", ex)
        }

        var trustInstance: Any? = null
        return try {
            trustDir.mkdirs()
            trustInstance = klass.constructors.firstOrNull {
                it.parameterCount == 1 && it.parameterTypes[0] == File::class.java
            }?.newInstance(trustDir)
                ?: klass.constructors.firstOrNull {
                    it.parameterCount == 1 && it.parameterTypes[0] == String::class.java
                }?.newInstance(trustDir.absolutePath)
                ?: klass.constructors.firstOrNull { it.parameterCount == 0 }?.newInstance()
                ?: throw SecurityException("无法构造 NshTrust 实例")

            val addRoot = klass.methods.firstOrNull {
                it.name == "addRoot" && it.parameterCount == 1 && it.parameterTypes[0] == String::class.java
            } ?: throw SecurityException("NshTrust 缺少 addRoot 方法")

            // This check runs after construction, so the instance is still closed by the finally
            // block when no root key is configured.
            if (rootPublicKeysRaw.isEmpty()) throw SecurityException("宿主未配置有效的离线 OTA 信任根公钥")

            for (rootPubKey in rootPublicKeysRaw) {
                // Any result that is not a Boolean counts as a rejection of that key.
                val ok = addRoot.invoke(trustInstance, rootPubKey) as? Boolean ?: false
                if (!ok) throw SecurityException("NshTrust.addRoot 拒绝了配置的 OTA 根公钥")
            }

            val openPackage = klass.methods.firstOrNull { it.name == "openPackage" && it.parameterCount == 1 }
                ?: throw SecurityException("NshTrust.openPackage 方法不可用，拒绝加载 OTA 包")

            // Passes a File only when the method is declared with a File parameter; any other
            // parameter type gets the absolute path string.
            val invokeArg = when (openPackage.parameterTypes[0]) {
                File::class.java -> packageFile
                String::class.java -> packageFile.absolutePath
                else -> packageFile.absolutePath
            }
            openPackage.invoke(trustInstance, invokeArg) ?: throw SecurityException("")
        } catch (ex: InvocationTargetException) {
            // Unwraps the exception thrown inside the reflected call, so the resulting
            // SecurityException carries the real cause.
            val cause = ex.targetException ?: ex
            throw SecurityException("${cause.message}", cause)
        } catch (ex: SecurityException) {
            // Rethrown unchanged so the Throwable branch below does not wrap it a second time.
            throw ex
        } catch (ex: Throwable) {
            throw SecurityException("OTA 包验签执行失败：${ex.message}", ex)
        } finally {
            closeNativeHandleQuietly(trustInstance)
        }
    }

    fun confirmTrialSuccess(): Boolean {
        return engine.confirmTrialSuccess()
    }

    fun recordRuntimeFailure(reason: String): OtaSlotEngine.LaunchDecision {
        val decision = engine.recordRuntimeFailure(reason)
        decision.rolledBackBuild?.let { build ->
            decision.rollbackReason?.let { reasonMsg -> scheduleRollbackReport(build, reasonMsg) }
        }
        return decision
    }

    fun status(): Map<String, Any> = engine.statusSnapshot()

    /**
     * Throws BridgeCallException with E_NETWORK, E_INTERNAL or E_UNSUPPORTED codes. It returns a
     * map holding pendingBuild when an update was staged or is already pending, and an empty map
     * otherwise.
     */
    @Throws(BridgeCallSupport.BridgeCallException::class)
    fun checkForUpdate(): Map<String, Any> {
        consentManager.ensureConsented("ota.check")
        val statusBefore = engine.statusSnapshot()
        // Falls back to the bundled build when the engine snapshot has no numeric runningBuild.
        val runningBuild = (statusBefore["runningBuild"] as? Number)?.toInt() ?: bundledBuild
        val query = buildString {
            append("platform=android")
            // The channel is URL-encoded; for example "beta 1" becomes "beta+1".
            append("&channel=${URLEncoder.encode(channel, StandardCharsets.UTF_8.name())}")
            append("&shellBuild=$bundledBuild")
            append("&bridge=$bridgeVersion")
            append("&otaBuild=$runningBuild")
        }
        val connection = (URL("${apiBaseUrl.trimEnd(*charArrayOf())}/v1/release/ota?$query").openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10_000
            readTimeout = 10_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty(
                "X-Client",
                HostParameters.clientHeader(
                    shellVersion,
                    runningBuild,
                    channel,
                ),
            )
            // The device ID header is sent only when consent yields a non-blank ID.
            val deviceId = consentManager.deviceIdIfConsented()
            if (deviceId.isNotBlank()) setRequestProperty("X-Device-Id", deviceId)
        }

        try {
            when (connection.responseCode) {
                HttpURLConnection.HTTP_OK -> Unit
                // 204 and 304 both mean nothing new: the result reports a build the engine already
                // has pending, or an empty map.
                HttpURLConnection.HTTP_NO_CONTENT, HttpURLConnection.HTTP_NOT_MODIFIED -> {
                    return statusBefore["pendingBuild"]?.let { linkedMapOf("pendingBuild" to it) } ?: emptyMap()
                }
                else -> throw BridgeCallSupport.BridgeCallException("E_NETWORK", "${connection.responseCode}")
            }

            val raw = connection.inputStream.bufferedReader().use { it.readText() }
            val root = JSONObject(raw)
            // Accepts the manifest either wrapped in a "data" object or at the top level.
            val data = root.optJSONObject("data") ?: root
            val targetBuild = data.optInt("build", 0)
            val pkgUrl = data.optString("url", "")
            val sha = data.optString("sha256", "")
            val minBridge = data.optInt("minBridge", 1)
            // The signatureEd25519 field is preferred; the plain signature field is used only when
            // it is blank.
            var sig = data.optString("signatureEd25519", "").ifBlank { data.optString("signature", "") }.trim()

            // Requires a positive build, an https URL and a 64-character digest, which is the hex
            // length of a 32-byte SHA-256.
            if (targetBuild <= 0 || !pkgUrl.startsWith("https://") || sha.length != 64) {
                throw BridgeCallSupport.BridgeCallException("E_INTERNAL", "OTA 发布清单不合法")
            }

            val downloadedPackage = downloadPackageToTempFile(pkgUrl, maxBytes = MAX_OTA_PACKAGE_BYTES)
            try {
                if (sig.isEmpty() && !isNshPackageContainer(downloadedPackage)) {
                    sig = fetchSidecarSignatureOrEmpty(pkgUrl + ".sig")
                }
                verifyDownloadedPackageFileTrust(downloadedPackage, targetBuild, sha, sig)
                engine.stageNextPackageFile(downloadedPackage, targetBuild, sha, minBridge)
                return linkedMapOf("pendingBuild" to targetBuild)
            } finally {
                // The temporary download is deleted whether or not verification and staging
                // succeeded.
                runCatching { downloadedPackage.delete() }
            }
        } catch (ex: BridgeCallSupport.BridgeCallException) {
            throw ex
        } catch (ex: SecurityException) {
            throw BridgeCallSupport.BridgeCallException("E_INTERNAL", ex.message.orEmpty())
        } catch (ex: IllegalArgumentException) {
            throw BridgeCallSupport.BridgeCallException("E_UNSUPPORTED", ex.message.orEmpty())
        } catch (ex: IOException) {
            throw BridgeCallSupport.BridgeCallException("E_NETWORK", "下载 OTA 更新包失败")
        } finally {
            connection.disconnect()
        }
    }

    /**
     * In-memory variant of the trust check. The digest is checked first, then an optional detached
     * signature, then container verification. Passing either of the last two marks the package
     * signed; when enforceSignature is false, a matching digest alone is accepted.
     */
    @Throws(SecurityException::class, IOException::class)
    fun verifyDownloadedPackageTrust(
        pkgBytes: ByteArray,
        targetBuild: Int,
        expectedSha256: String,
        signatureBase64: String? = null,
    ) {
        if (pkgBytes.isEmpty()) throw SecurityException("OTA 下载载荷为空")
        val realHash = OtaSlotEngine.sha256Hex(pkgBytes)
        if (!realHash.equals(expectedSha256.trim(), ignoreCase = true)) {
            throw SecurityException("")
        }

        var detachedSignatureVerified = false
        // A null or blank signature skips the detached check instead of failing it.
        val normalizedSignature = signatureBase64?.trim().orEmpty()
        if (normalizedSignature.isNotEmpty()) {
            verifyDetachedEd25519WithAnyRoot(pkgBytes, normalizedSignature)
            detachedSignatureVerified = true
        }

        if (isNshPackageContainer(pkgBytes)) {
            otaRootDir.mkdirs()
            // The container is written to a uniquely named file because NshTrust opens packages by
            // file or path; the UUID keeps concurrent checks from colliding.
            val tempPackage = File(otaRootDir, "verify-${UUID.randomUUID()}")
            try {
                tempPackage.writeBytes(pkgBytes)
                verifyNshPackageContainerFile(tempPackage, targetBuild)
            } finally {
                runCatching { tempPackage.delete() }
            }
            detachedSignatureVerified = true
        }

        if (enforceSignature && !detachedSignatureVerified) {
            throw SecurityException("")
        }
    }

    /**
     * File-based variant with the same order and rules, working on the file directly. Read errors
     * while hashing are turned into SecurityException.
     */
    @Throws(SecurityException::class)
    fun verifyDownloadedPackageFileTrust(
        pkgFile: File,
        targetBuild: Int,
        expectedSha256: String,
        signatureBase64: String? = null,
    ) {
        if (!pkgFile.isFile || pkgFile.length() <= 0L) throw SecurityException("OTA 下载载荷为空")
        val realHash = try {
            OtaSlotEngine.sha256Hex(pkgFile)
        } catch (ex: IOException) {
            throw SecurityException("读取 OTA 下载文件摘要失败：${ex.message}", ex)
        }
        if (!realHash.equals(expectedSha256.trim(), ignoreCase = true)) {
            throw SecurityException("")
        }

        var detachedSignatureVerified = false
        val normalizedSignature = signatureBase64?.trim().orEmpty()
        if (normalizedSignature.isNotEmpty()) {
            verifyDetachedEd25519FileWithAnyRoot(pkgFile, normalizedSignature)
            detachedSignatureVerified = true
        }

        if (isNshPackageContainer(pkgFile)) {
            verifyNshPackageContainerFile(pkgFile, targetBuild)
            detachedSignatureVerified = true
        }

        if (enforceSignature && !detachedSignatureVerified) {
            throw SecurityException("")
        }
    }

    /**
     * Tries each root key in order and returns on the first one that verifies. Only when every key
     * fails is the last failure thrown. For example, with keys [A, B] and a signature made by B,
     * A's failure is recorded and B returns.
     */
    private fun verifyDetachedEd25519WithAnyRoot(pkgBytes: ByteArray, signatureBase64: String) {
        if (rootPublicKeysRaw.isEmpty()) throw SecurityException("宿主未配置离线 OTA 根公钥")
        var lastError: SecurityException? = null
        for (rootKey in rootPublicKeysRaw) {
            try {
                OtaSlotEngine.verifyEd25519Signature(
                    pkgBytes,
                    signatureBase64,
                    rootKey,
                )
                return
            } catch (ex: SecurityException) {
                lastError = ex
            }
        }
        throw lastError ?: SecurityException("")
    }

    /**
     * Same any-root rule as the byte variant, applied to a file.
     */
    private fun verifyDetachedEd25519FileWithAnyRoot(pkgFile: File, signatureBase64: String) {
        if (rootPublicKeysRaw.isEmpty()) throw SecurityException("宿主未配置离线 OTA 根公钥")
        var lastError: SecurityException? = null
        for (rootKey in rootPublicKeysRaw) {
            try {
                OtaSlotEngine.verifyEd25519Signature(
                    pkgFile,
                    signatureBase64,
                    rootKey,
                )
                return
            } catch (ex: SecurityException) {
                lastError = ex
            }
        }
        throw lastError ?: SecurityException("")
    }

    /**
     * Opens the container, then checks its public appId and build fields by reflection. A missing
     * field, a non-matching type or a blank appId skips that check. A build of 42 against an
     * expected 41 is rejected.
     */
    private fun verifyNshPackageContainerFile(pkgFile: File, expectedBuild: Int) {
        val openedPkg = verifyPackageViaNshTrustOnly(pkgFile)
        try {
            val appId = try {
                openedPkg.javaClass.getField("appId").get(openedPkg) as? String
            } catch (ex: ReflectiveOperationException) {
                null
            }
            val build = try {
                (openedPkg.javaClass.getField("build").get(openedPkg) as? Number)?.toLong()
            } catch (ex: ReflectiveOperationException) {
                null
            }

            if (!appId.isNullOrBlank() && appId != appContext.packageName) {
                throw SecurityException("OTA 包应用标识不匹配：$appId")
            }
            if (build != null && build != expectedBuild.toLong()) {
                throw SecurityException("OTA 包构建号与清单不一致：$build != $expectedBuild")
            }
        } finally {
            closeNativeHandleQuietly(openedPkg)
        }
    }

    /**
     * Differs from openVerifiedPackage: it accepts only a File constructor, skips the engine
     * integrity check, and with an empty key list it adds no roots instead of throwing here.
     */
    private fun verifyPackageViaNshTrustOnly(packageFile: File): Any {
        val klass = try {
            Class.forName("com.melritec.nsh.NshTrust")
        } catch (ex: ClassNotFoundException) {
            throw SecurityException("", ex)
        }

        var trustInstance: Any? = null

        return try {
            trustDir.mkdirs()
            trustInstance = klass.constructors.firstOrNull {
                it.parameterCount == 1 && it.parameterTypes[0] == File::class.java
            }?.newInstance(trustDir) ?: throw SecurityException("无法构造 NshTrust 实例")

            val addRoot = klass.methods.firstOrNull { it.name == "addRoot" && it.parameterCount == 1 && it.parameterTypes[0] == String::class.java }
                ?: throw SecurityException("NshTrust 缺少 addRoot 方法")

            for (rootPubKey in rootPublicKeysRaw) {
                val ok = addRoot.invoke(trustInstance, rootPubKey) as? Boolean ?: false
                if (!ok) throw SecurityException("NshTrust.addRoot 拒绝了配置的 OTA 根公钥")
            }

            val openPackage = klass.methods.firstOrNull { it.name == "openPackage" && it.parameterCount == 1 }
                ?: throw SecurityException("NshTrust.openPackage 方法不可用")

            val invokeArg = when (openPackage.parameterTypes[0]) {
                File::class.java -> packageFile
                String::class.java -> packageFile.absolutePath
                else -> packageFile.absolutePath
            }
            openPackage.invoke(trustInstance, invokeArg) ?: throw SecurityException("NshTrust.openPackage 返回空结果")
        } catch (ex: InvocationTargetException) {
            val cause = ex.targetException ?: ex
            throw SecurityException("${cause.message}", cause)
        } catch (ex: SecurityException) {
            throw ex
        } catch (ex: Throwable) {
            throw SecurityException("${ex.message}", ex)
        } finally {
            closeNativeHandleQuietly(trustInstance)
        }
    }

    /**
     * Closes through AutoCloseable when available, otherwise through a public no-argument close
     * found by reflection. Every failure, including a missing method, is ignored.
     */
    private fun closeNativeHandleQuietly(resource: Any?) {
        if (resource == null) return
        if (resource is AutoCloseable) {
            runCatching { resource.close() }
            return
        }
        runCatching { resource.javaClass.getMethod("close").invoke(resource) }
    }

    /**
     * Any failure, a non-200 response or an oversized body yields an empty string, so the caller
     * falls back to the enforceSignature rule.
     */
    private fun fetchSidecarSignatureOrEmpty(sigUrl: String): String {
        return runCatching {
            val conn = (URL(sigUrl).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 8_000
                readTimeout = 8_000
            }
            try {
                if (conn.responseCode != HttpURLConnection.HTTP_OK) return@runCatching ""
                val rawBytes = conn.inputStream.use { s ->
                    val out = ByteArrayOutputStream()
                    copyStreamWithLimit(s, out, maxBytes = MAX_SIG_BYTES)
                    out.toByteArray()
                }
                // 64 字节视为原始签名，否则按 Base64 文本处理
                if (rawBytes.size == 64) {
                    // 64 raw bytes encode to a single line of 88 Base64 characters, since 22
                    // groups of 3 bytes give 4 characters each.
                    Base64.encodeToString(rawBytes, Base64.NO_WRAP)
                } else {
                    String(rawBytes, StandardCharsets.UTF_8).trim()
                }
            } finally {
                conn.disconnect()
            }
        }.getOrDefault("")
    }

    /**
     * The manifest meta-data value takes precedence over the constructor argument; only the first
     * non-blank source is used. It is split on commas, blanks are dropped, and entries that fail
     * normalization are skipped silently. For example, "k1, ,bad,k2" yields the normalized k1 and
     * k2 when both are valid.
     */
    private fun resolveConfiguredRootKeys(explicitKey: String?): List<String> {
        val manifestKey = try {
            val packageManager = appContext.packageManager
            val app = packageManager.getApplicationInfo(
                appContext.packageName,
                android.content.pm.PackageManager.GET_META_DATA,
            )
            app.metaData?.getString("QXZ_OTA_ROOT_PUBLIC_KEY")
        } catch (ex: Exception) {
            null
        }

        val rawText = listOf(manifestKey, explicitKey)
            .firstOrNull { !it.isNullOrBlank() }
            .orEmpty()

        return rawText
            .split(",")
            .mapNotNull { token -> token.trim().takeIf { it.isNotEmpty() } }
            .mapNotNull { candidate ->
                try {
                    OtaSlotEngine.normalizeRawEd25519PublicKeyBase64(candidate)
                } catch (ex: IllegalArgumentException) {
                    null
                }
            }
    }

    private fun isNshPackageContainer(bytes: ByteArray): Boolean {
        // Requires more bytes than the magic itself, so data consisting of only the four magic
        // bytes is not treated as a container.
        if (bytes.size <= NSH_PKG_MAGIC.size) return false
        return bytes[0] == NSH_PKG_MAGIC[0] &&
            bytes[1] == NSH_PKG_MAGIC[1] &&
            bytes[2] == NSH_PKG_MAGIC[2] &&
            bytes[3] == NSH_PKG_MAGIC[3]
    }

    private fun isNshPackageContainer(file: File): Boolean {
        if (!file.isFile || file.length() <= NSH_PKG_MAGIC.size) return false
        val header = ByteArray(NSH_PKG_MAGIC.size)
        // A read error or a short single read counts as not a container.
        val read = runCatching { file.inputStream().use { it.read(header) } }.getOrDefault(0)
        if (read != header.size) return false
        return header[0] == NSH_PKG_MAGIC[0] &&
            header[1] == NSH_PKG_MAGIC[1] &&
            header[2] == NSH_PKG_MAGIC[2] &&
            header[3] == NSH_PKG_MAGIC[3]
    }

    /**
     * The caller owns and deletes the returned file. On any failure the keepFile flag ensures the
     * partial file is removed.
     */
    @Throws(IOException::class)
    private fun downloadPackageToTempFile(url: String, maxBytes: Long): File {
        otaRootDir.mkdirs()
        val tempFile = File.createTempFile("ota-download-", ".tmp", otaRootDir)
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 15_000
            readTimeout = 30_000
        }
        var keepFile = false
        try {
            if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("HTTP ${conn.responseCode}")
            }
            val contentLength = conn.contentLengthLong
            // Rejects early when the server declares an oversized body; an unknown length (-1)
            // passes and is capped by the streaming copy.
            if (contentLength > maxBytes) {
                throw SecurityException("OTA 更新包体积超过上限 ($contentLength > $maxBytes bytes)")
            }
            conn.inputStream.use { input ->
                tempFile.outputStream().use { output ->
                    copyStreamWithLimit(input, output, maxBytes = maxBytes)
                    // Forces the bytes to disk before the file is hashed and staged.
                    output.fd.sync()
                }
            }
            keepFile = true
            return tempFile
        } finally {
            if (!keepFile) {
                runCatching { tempFile.delete() }
            }
            conn.disconnect()
        }
    }

    /**
     * Skipped without consent or after shutdown. A rejection caused by shutdown racing with this
     * call is swallowed, and every failure inside the task is discarded by runCatching. The
     * X-Client header here uses the bundled build, and each report gets a fresh Idempotency-Key.
     */
    private fun scheduleRollbackReport(rolledBackBuild: Int, reason: String) {
        if (!consentManager.isConsented()) return
        if (reporterExecutor.isShutdown) return
        try {
            reporterExecutor.execute {
                runCatching {
                    val endpoint = URL("${apiBaseUrl.trimEnd(*charArrayOf())}/v1/client-errors")
                    val conn = (endpoint.openConnection() as HttpURLConnection).apply {
                        requestMethod = "POST"
                        connectTimeout = 10_000
                        readTimeout = 10_000
                        doOutput = true
                        setRequestProperty("Content-Type", "application/json; charset=utf-8")
                        setRequestProperty("Idempotency-Key", UUID.randomUUID().toString())
                        setRequestProperty(
                            "X-Client",
                            HostParameters.clientHeader(
                                shellVersion,
                                bundledBuild,
                                channel,
                            ),
                        )
                        val deviceId = consentManager.deviceIdIfConsented()
                        if (deviceId.isNotBlank()) setRequestProperty("X-Device-Id", deviceId)
                    }
                    // The message is truncated to 4000 characters; the stack field records the
                    // rolled-back build.
                    val body = JSONObject()
                        .put("message", reason.take(4000))
                        .put("stack", "slot=trying;rolled_back_build=$rolledBackBuild")
                        .put("platform", "android")
                        .put("version", shellVersion)
                    try {
                        conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                        // Reading the response code makes the request complete before the
                        // connection is closed.
                        conn.responseCode
                    } finally {
                        conn.disconnect()
                    }
                }
            }
        } catch (ex: RejectedExecutionException) {
        }
    }
}
