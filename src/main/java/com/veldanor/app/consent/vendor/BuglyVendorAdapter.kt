/*
 * Starts Bugly crash reporting through reflection, so there is no compile-time dependency on the
 * SDK. It reads the app ID from manifest meta-data and makes at most one attempt per instance.
 */
package com.veldanor.app.consent.vendor

import android.content.Context
import android.content.pm.PackageManager

/**
 * [BuglyVendorAdapter] 通过反射调用 Bugly SDK，并保证不会重复初始化。
 */
class BuglyVendorAdapter {
  @Volatile var isInitialized = false
    private set

  /**
   * 用户同意后初始化 Bugly。
   *
   * 未配置 QXZ_BUGLY_APP_ID 时跳过初始化；初始化中的任何异常都会被忽略。
   */
  @Synchronized
  fun initAfterConsent(context: Context, channel: String, versionName: String) {
    if (isInitialized) return
    // The flag is set before any work is done, so a skipped or failed attempt is never retried on
    // this instance.
    isInitialized = true
    // runCatching swallows every failure, including ClassNotFoundException when the SDK is absent.
    runCatching {
      val metadata =
          context.packageManager
              .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
              .metaData
      val appId = metadata?.getString("QXZ_BUGLY_APP_ID").orEmpty()
      // Because runCatching is inline, this return exits initAfterConsent itself.
      if (appId.isBlank()) {
        // 缺少 AppID 时跳过初始化，不阻断应用启动。
        return
      }
      val strategyClass = Class.forName("com.tencent.bugly.crashreport.CrashReport\$UserStrategy")
      val strategy = strategyClass.getConstructor(Context::class.java).newInstance(context.applicationContext)
      strategyClass.getMethod("setAppChannel", String::class.java).invoke(strategy, channel)
      strategyClass.getMethod("setAppVersion", String::class.java).invoke(strategy, versionName)
      val crashReportClass = Class.forName("com.tencent.bugly.crashreport.CrashReport")
      // The primitive boolean type is needed to match the method signature, and the receiver is
      // null because initCrashReport is static.
      crashReportClass
          .getMethod("initCrashReport", Context::class.java, String::class.java, Boolean::class.javaPrimitiveType, strategyClass)
          .invoke(null, context.applicationContext, appId, false, strategy)
    }
  }
}
