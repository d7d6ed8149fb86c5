/*
 * Wraps the push SDK through reflection. initializePushSdk runs once under a lock, starts the SDK
 * and caches any non-blank client id. fetchClientIdOrNull initializes first, then returns the
 * cached id or asks the SDK again. clearPushAliasAndTurnOff drops the cache and turns push off
 * only after initialization. Every reflective call sits in runCatching, so a missing class or
 * method yields null or nothing instead of an exception.
 */
package com.veldanor.app.push.vendor

import android.content.Context

/**
 * 个推 Android 端 SDK 封装。
 * 通过反射调用 com.igexin.sdk.PushManager，SDK 不存在时各调用静默失败。
 */
class GetuiVendorAdapter(context: Context) {
    private val appContext: Context = context.applicationContext

    /**
     * Volatile so unsynchronized readers such as clearPushAliasAndTurnOff see the value set inside
     * the locked initializer.
     */
    @Volatile
    private var initialized = false

    @Volatile
    private var cachedClientId: String? = null

    /** 厂商通道类目映射：营销通道与其余通道分别对应各厂商的类目。 */
    fun vendorCategoryForChannel(channelId: String): Map<String, String> =
        if (channelId == "marketing") {
            mapOf(
                "huawei" to "MARKETING",
                "honor" to "MARKETING",
                "xiaomi" to "MARKETING",
                "oppo" to "MARKETING",
                "vivo" to "MARKETING",
            )
        } else {
            mapOf(
                "huawei" to "IM",
                "honor" to "EXPRESS",
                "xiaomi" to "IM_MESSAGE",
                "oppo" to "IM",
                "vivo" to "IM",
            )
        }

    @Synchronized
    fun initializePushSdk() {
        if (initialized) {
            return
        }
        // The flag is set before the reflective calls, so a start that throws is not attempted
        // again on later calls.
        initialized = true
        runCatching {
            val pm = Class.forName("com.igexin.sdk.PushManager")
            val instance = pm.getMethod("getInstance").invoke(null)
            pm.getMethod("initialize", Context::class.java).invoke(instance, appContext)
            val cid = pm.getMethod("getClientid", Context::class.java).invoke(instance, appContext) as? String
            if (!cid.isNullOrBlank()) {
                cachedClientId = cid
            }
        }
    }

    /** 初始化 SDK 后通过个推 Android SDK 取得 CID。 */
    fun fetchClientIdOrNull(): String? {
        initializePushSdk()
        val cached = cachedClientId
        if (!cached.isNullOrBlank()) {
            return cached
        }
        return runCatching {
            val pm = Class.forName("com.igexin.sdk.PushManager")
            val instance = pm.getMethod("getInstance").invoke(null)
            val cid = pm.getMethod("getClientid", Context::class.java).invoke(instance, appContext) as? String
            // A blank id is treated like null, so the cache stays empty and the next call queries
            // the SDK again.
            cid?.takeIf { it.isNotBlank() }?.also { cachedClientId = it }
        }.getOrNull()
    }

    /** 清空缓存的 CID，并在 SDK 已初始化时尝试关闭个推推送；失败时忽略。 */
    fun clearPushAliasAndTurnOff() {
        // Cleared even when the SDK never started, so the next fetch re-queries rather than
        // reusing an old id.
        cachedClientId = null
        if (!initialized) {
            return
        }
        runCatching {
            val pm = Class.forName("com.igexin.sdk.PushManager")
            val instance = pm.getMethod("getInstance").invoke(null)
            pm.getMethod("turnOffPush", Context::class.java).invoke(instance, appContext)
        }
    }
}
