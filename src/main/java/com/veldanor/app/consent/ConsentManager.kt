/*
 * Keeps vendor SDK startup and the install device ID behind a recorded privacy-consent version
 * stored in SharedPreferences. isConsented re-reads that stored version on every call, so every
 * gate shares this single persisted state. accept writes the version first, then creates the
 * device ID, starts Bugly and then Getui, and finally runs the registered callbacks. Bridge code
 * calls ensureConsented to turn calls made before consent into E_PERMISSION_DENIED.
 */
package com.veldanor.app.consent

import android.content.Context
import android.content.SharedPreferences
import com.veldanor.app.auth.AuthConsentGate
import com.veldanor.app.bridge.BridgeCallSupport
import com.veldanor.app.consent.vendor.BuglyVendorAdapter
import com.veldanor.app.push.vendor.GetuiVendorAdapter
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * [ConsentManager] 负责在用户同意隐私协议前不初始化Bugly/个推，
 * 同意后每安装一个UUID为一个设备号，并延迟激活Bugly/个推SDK。
 *
 * 核心接口：
 * - [isConsented]：是否已同意政策（控制Bugly/个推）
 * - [deviceIdIfConsented]：同意后返回安装UUID，未同意返回空串
 * - [accept]：记录已同意版本并按顺序激活Bugly/个推，再触发同意后回调
 */
class ConsentManager(
    context: Context,
    private val channel: String,
    private val versionName: String,
    private val buglyAdapter: BuglyVendorAdapter = BuglyVendorAdapter(),
    private val getuiAdapter: GetuiVendorAdapter = GetuiVendorAdapter(context),
) : AuthConsentGate {
  /**
   * The application context is kept so the stored reference outlives any Activity that was passed
   * in.
   */
  private val appContext = context.applicationContext
  private val prefs: SharedPreferences =
      appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
  /**
   * A copy-on-write list lets accept iterate while another thread registers a callback, with no
   * ConcurrentModificationException.
   */
  private val postConsentCallbacks = CopyOnWriteArrayList<() -> Unit>()

  /** 是否已经记录过隐私政策同意结果。 */
  fun isConsented(): Boolean = !prefs.getString(KEY_ACCEPTED_VERSION, null).isNullOrBlank()

  /**
   * 返回安装设备号：未同意返回空串；同意后首次读取时生成UUID并持久化。
   *
   * 设备号为随机UUID，不读取IMEI/IMSI/Android ID等敏感标识。
   */
  @Synchronized
  override fun deviceIdIfConsented(): String {
    if (!isConsented()) return ""
    val existing = prefs.getString(KEY_DEVICE_ID, null)
    // A blank stored value counts as missing, so a new UUID replaces it.
    if (!existing.isNullOrBlank()) return existing
    val deviceId = UUID.randomUUID().toString()
    // apply writes to disk asynchronously but updates the in-memory prefs at once. @Synchronized
    // stops two threads from each creating a different ID.
    prefs.edit().putString(KEY_DEVICE_ID, deviceId).apply()
    return deviceId
  }

  /** 登记同意后回调。已同意时立即执行；未同意时等到用户点击同意后补发。 */
  fun registerPostConsentCallback(callback: () -> Unit) {
    // The callback stays in the list even when it runs at once, so a later accept call runs it
    // again.
    postConsentCallbacks += callback
    if (isConsented()) callback()
  }

  /** 未同意时拦截能力调用。 */
  @Throws(BridgeCallSupport.BridgeCallException::class)
  override fun ensureConsented(capability: String) {
    if (!isConsented()) {
      throw BridgeCallSupport.BridgeCallException(
          "E_PERMISSION_DENIED", "尚未同意隐私政策，已拦截能力调用：$capability")
    }
  }

  /** 记录同意版本号并按固定顺序延迟激活SDK。 */
  @Synchronized
  @Throws(BridgeCallSupport.BridgeCallException::class)
  fun accept(version: String) {
    // For example, " 1.0 " is stored as "1.0", and a version made only of whitespace is rejected.
    val cleanVersion = version.trim()
    if (cleanVersion.isEmpty()) {
      throw BridgeCallSupport.BridgeCallException("E_INTERNAL", "隐私政策版本号不能为空")
    }
    // The version has to be written first, because the next two calls return early while
    // isConsented is false.
    prefs.edit().putString(KEY_ACCEPTED_VERSION, cleanVersion).apply()
    deviceIdIfConsented()
    activateAllowedSdksIfConsented()
    // Every accept call, including a repeat one, runs all registered callbacks again.
    postConsentCallbacks.forEach { it.invoke() }
  }

  /** 已同意时激活 Bugly 与个推 SDK，未同意时不做任何事。 */
  fun activateAllowedSdksIfConsented() {
    // This can also be called outside accept. Repeat Bugly calls are ignored by its adapter.
    if (!isConsented()) return
    buglyAdapter.initAfterConsent(appContext, channel, versionName)
    getuiAdapter.initializePushSdk()
  }

  companion object {
    /** SharedPreferences 文件名。 */
    private const val PREFS_NAME = "qxz_privacy_consent"
    /** 已同意隐私政策的版本号键。 */
    private const val KEY_ACCEPTED_VERSION = "accepted_version"
    /** 用户同意后生成并持久化的安装设备号键。 */
    private const val KEY_DEVICE_ID = "install_device_id"
  }
}
