/*
 * Runs callbacks on the Android main thread through one lazily created Handler. When
 * testDispatcher is set, callbacks are handed to it instead, so JVM tests never touch Looper.
 */
package com.veldanor.app.bridge

import android.os.Handler
import android.os.Looper

/**
 * Bridge 主线程投递器：把回调投递到 Android 主线程执行。
 *
 * 生产：惰性绑定 [Looper.getMainLooper] 的 Handler，经其排队执行。
 *
 * JVM 测试：[testDispatcher] 可注入替代的投递器（如同步执行器），此时不会触及
 * `Looper.getMainLooper()`。
 */
object MainThreadDispatcher {

    /**
     * 测试钩子：非空时用它投递（绕开 Looper）；为 null 时走主 Looper。
     */
    @Volatile
    internal var testDispatcher: ((Runnable) -> Unit)? = null

    /** 把 [block] 投递到主线程执行。 */
    fun post(block: () -> Unit) = post(Runnable(block))

    /** 把 [action] 投递到主线程执行。 */
    fun post(action: Runnable) {
        // Reading the volatile field once means the null check and the call both use the same
        // value, even if a test swaps it at the same moment.
        val injected = testDispatcher
        if (injected != null) {
            injected(action)
            return
        }
        MainLooperHolder.poster.post(action)
    }

    /** 惰性单例 Looper Handler：仅在首次经生产路径投递时才触及 Looper.getMainLooper()。 */
    private object MainLooperHolder {
        /**
         * SYNCHRONIZED lazy init makes concurrent first posts share a single Handler.
         */
        val poster: Handler by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { Handler(Looper.getMainLooper()) }
    }
}
