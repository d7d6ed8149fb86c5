/*
 * Keeps the login session behind the bridge's auth calls. Sessions live in an
 * AuthCredentialStorage; one-tap sign-in and token refresh go to the API as plain JSON:
 *   POST {apiBaseUrl}/v1/auth/one-tap  {"deviceId": "..."}
 *   POST {apiBaseUrl}/v1/auth/refresh  {"refreshToken": "..."}
 * both answering 200 {"accessToken": "...", "refreshToken": "...", "expiresAt": <epoch ms>}
 * (refresh may leave refreshToken out to keep the stored one). A refresh answered 400, 401 or 403,
 * or asked with no stored credential, clears the session and fails with E_AUTH_REVOKED. Requests
 * carry X-Client and, once consented, X-Device-Id.
 */
package com.veldanor.app.auth

import com.veldanor.app.bridge.BridgeCallSupport.BridgeCallException
import com.veldanor.host.HostParameters
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONException
import org.json.JSONObject

class AuthRefreshClient(
  private val credentialStore: AuthCredentialStorage,
  private val consentManager: AuthConsentGate,
  private val apiBaseUrl: String,
  private val shellVersion: String,
  private val shellBuild: Int,
  private val channel: String,
) {
  private val clearListeners = CopyOnWriteArrayList<() -> Unit>()

  /** Runs after every clearSession, a refused refresh included. */
  fun addClearListener(listener: () -> Unit) {
    clearListeners += listener
  }

  fun saveSession(accessToken: String, refreshToken: String, expiresAt: Long) {
    credentialStore.saveCredentials(accessToken, refreshToken, expiresAt)
  }

  fun clearSession() {
    credentialStore.clear()
    clearListeners.forEach { it() }
  }

  /** Signs in with the consented device id and answers the stored access snapshot. */
  @Throws(BridgeCallException::class)
  fun oneTapLogin(): Map<String, Any> {
    consentManager.ensureConsented("auth.oneTap")
    val (code, json) = post("/v1/auth/one-tap", JSONObject().put("deviceId", consentManager.deviceIdIfConsented()))
    if (code != HttpURLConnection.HTTP_OK || json == null) throw BridgeCallException("E_NETWORK", "一键登录失败：HTTP $code")
    return storeSession(json, rotated = false)
  }

  /** Trades the stored refresh credential for new ones; synchronized so a rotation is never raced. */
  @Synchronized
  @Throws(BridgeCallException::class)
  fun refreshAccessToken(): Map<String, Any> {
    val refreshCredential = credentialStore.readRefreshCredential()
    if (refreshCredential.isNullOrBlank()) revoke("未保存刷新凭证")
    val (code, json) = post("/v1/auth/refresh", JSONObject().put("refreshToken", refreshCredential))
    return when {
      code == HttpURLConnection.HTTP_OK && json != null -> storeSession(json, rotated = true)
      code == HttpURLConnection.HTTP_BAD_REQUEST || code == HttpURLConnection.HTTP_UNAUTHORIZED ||
        code == HttpURLConnection.HTTP_FORBIDDEN -> revoke("刷新凭证已失效")
      else -> throw BridgeCallException("E_NETWORK", "刷新访问令牌失败：HTTP $code")
    }
  }

  private fun revoke(message: String): Nothing {
    clearSession()
    throw BridgeCallException("E_AUTH_REVOKED", message)
  }

  private fun storeSession(json: JSONObject, rotated: Boolean): Map<String, Any> {
    val accessToken = json.optString("accessToken")
    val refreshToken = json.optString("refreshToken")
    val expiresAt = json.optLong("expiresAt")
    if (accessToken.isBlank() || expiresAt <= 0L || (!rotated && refreshToken.isBlank())) {
      throw BridgeCallException("E_NETWORK", "登录响应缺少令牌")
    }
    if (rotated) {
      credentialStore.updateRotatedCredentials(accessToken, refreshToken, expiresAt)
    } else {
      credentialStore.saveCredentials(accessToken, refreshToken, expiresAt)
    }
    return credentialStore.readAccessSnapshot() ?: throw BridgeCallException("E_INTERNAL", "读取登录凭证失败")
  }

  /** Status and, for a 200, the JSON body; transport and parse failures become E_NETWORK. */
  private fun post(path: String, body: JSONObject): Pair<Int, JSONObject?> {
    try {
      val conn = (URL(apiBaseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"
        connectTimeout = 10_000
        readTimeout = 10_000
        doOutput = true
        setRequestProperty("Content-Type", "application/json; charset=utf-8")
        setRequestProperty("Accept", "application/json")
        setRequestProperty("X-Client", HostParameters.clientHeader(shellVersion, shellBuild, channel))
        val deviceId = consentManager.deviceIdIfConsented()
        if (deviceId.isNotBlank()) setRequestProperty("X-Device-Id", deviceId)
      }
      try {
        conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        val code = conn.responseCode
        if (code != HttpURLConnection.HTTP_OK) return code to null
        return code to JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
      } finally {
        conn.disconnect()
      }
    } catch (ex: IOException) {
      throw BridgeCallException("E_NETWORK", "认证服务不可用")
    } catch (ex: JSONException) {
      throw BridgeCallException("E_NETWORK", "认证服务响应无法解析")
    }
  }
}
