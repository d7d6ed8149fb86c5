/*
 * Launches Alipay and WeChat Pay and reports each outcome through a Result callback. Both start
 * methods check consent first, then run the SDK call on a two-thread pool. Alipay's result comes
 * back from invokeAlipay itself. WeChat's result arrives later as an Intent, which
 * dispatchWechatEntryIntent routes to the most recently constructed instance. The pending WeChat
 * callback and order number sit in companion-level atomics, so only one WeChat payment waits at a
 * time across all instances. attachActivity must precede startAlipay, and after shutdown every
 * start fails with E_INTERNAL.
 */
package com.veldanor.app.pay

import android.app.Activity
import android.content.Context
import android.content.Intent

import com.veldanor.app.bridge.BridgeCallSupport
import com.veldanor.app.consent.ConsentManager
import com.veldanor.app.pay.vendor.PaymentSdkAdapter

import java.lang.ref.WeakReference
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicReference

class PaymentCoordinator(
    context: Context,
    private val consentManager: ConsentManager,
    private val sdkAdapter: PaymentSdkAdapter = PaymentSdkAdapter(context),
    private val eventEmitter: (eventName: String, detail: Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // Held weakly so the coordinator does not keep a destroyed Activity reachable; startAlipay
    // treats a cleared reference as having no foreground page.
    private var activityRef: WeakReference<Activity>? = null
    private val payExecutor: ExecutorService = Executors.newFixedThreadPool(2)

    init {
        // The last constructed instance receives WeChat callbacks. Because the waiter is
        // companion-level, it still resolves a payment started by an older instance.
        activeInstance.set(this)
    }

    fun shutdown() {
        // Later start calls see isShutdown and fail at once with E_INTERNAL.
        payExecutor.shutdownNow()
    }

    fun attachActivity(activity: Activity) {
        activityRef = WeakReference(activity)
    }

    fun supportedMethods(): List<String> {
        val methods = ArrayList<String>(2)
        if (sdkAdapter.isAlipaySdkAvailable()) {
            methods.add("alipay")
        }
        // WeChat needs both its SDK and the installed app, Alipay only its SDK; the list is empty
        // when neither is usable.
        if (sdkAdapter.isWechatSdkAvailable() && sdkAdapter.isWechatInstalled()) {
            methods.add("wechat")
        }
        return methods
    }

    fun startAlipay(orderStr: String, callback: (Result<Map<String, Any>>) -> Unit) {
        try {
            consentManager.ensureConsented("pay.alipay")
        } catch (ex: BridgeCallSupport.BridgeCallException) {
            callback(Result.failure(ex))
            return
        }
        // Captured on the calling thread so the pooled task works with this exact Activity.
        val activity = activityRef?.get()
        if (activity == null || activity.isFinishing) {
            callback(Result.failure(BridgeCallSupport.BridgeCallException("E_INTERNAL", "当前没有可用的前台页面发起支付")))
            return
        }
        if (payExecutor.isShutdown) {
            callback(Result.failure(BridgeCallSupport.BridgeCallException("E_INTERNAL", "支付服务已关闭")))
            return
        }
        // The RejectedExecutionException catch covers a shutdown that lands between the isShutdown
        // check and execute.
        try {
            payExecutor.execute {
                try {
                    val result = sdkAdapter.invokeAlipay(activity, orderStr)
                    // Missing keys become empty strings, which fall to the else branch and are
                    // still reported as success.
                    val resultStatus = result["resultStatus"].orEmpty()
                    val memo = result["memo"].orEmpty()
                    val response = linkedMapOf<String, Any>(
                        "resultStatus" to resultStatus,
                        "memo" to memo,
                    )
                    // 9000, 8000 and 6004 emit pay.returned when an order number can be parsed,
                    // 6001 becomes E_CANCELLED, and any other status is handed back raw as success
                    // for the caller to interpret.
                    when (resultStatus) {
                        "9000", "8000", "6004" -> {
                            val orderNo = extractOrderNo(orderStr)
                            if (!orderNo.isNullOrBlank()) {
                                eventEmitter("pay.returned", linkedMapOf("orderNo" to orderNo))
                            }
                            callback(Result.success(response))
                        }
                        "6001" -> callback(
                            Result.failure(
                                BridgeCallSupport.BridgeCallException("E_CANCELLED", "已取消支付宝支付")
                            )
                        )
                        else -> callback(Result.success(response))
                    }
                } catch (ex: BridgeCallSupport.BridgeCallException) {
                    callback(Result.failure(ex))
                }
            }
        } catch (_: RejectedExecutionException) {
            callback(Result.failure(BridgeCallSupport.BridgeCallException("E_INTERNAL", "支付服务已关闭")))
        }
    }

    fun startWechatPay(params: Map<String, String>, callback: (Result<Map<String, Any>>) -> Unit) {
        try {
            consentManager.ensureConsented("pay.wechat")
        } catch (ex: BridgeCallSupport.BridgeCallException) {
            callback(Result.failure(ex))
            return
        }

        // An earlier waiter is failed with E_CANCELLED as it is swapped out, so each callback is
        // invoked at most once.
        pendingWechatWaiter.getAndSet(callback)?.invoke(
            Result.failure(
                BridgeCallSupport.BridgeCallException("E_CANCELLED", "被新支付请求覆盖")
            )
        )
        // A blank or missing orderNo is stored as null, so its callback emits no pay.returned
        // event.
        pendingWechatOrderRef.set(params["orderNo"]?.takeIf { it.isNotBlank() })

        if (payExecutor.isShutdown) {
            // Taking the waiter with getAndSet(null) instead of calling callback directly prevents
            // a double invocation if a callback Intent already claimed it.
            pendingWechatWaiter.getAndSet(null)?.invoke(
                Result.failure(BridgeCallSupport.BridgeCallException("E_INTERNAL", "支付服务已关闭"))
            )
            return
        }
        try {
            payExecutor.execute {
                try {
                    // A normal return only means the SDK was launched; the waiter stays pending
                    // until handleWechatCallbackIntent runs.
                    sdkAdapter.invokeWechatPay(
                        appId = params.getValue("appId"),
                        partnerId = params.getValue("partnerId"),
                        prepayId = params.getValue("prepayId"),
                        packageValue = params.getValue("package"),
                        nonceStr = params.getValue("nonceStr"),
                        timestamp = params.getValue("timestamp"),
                        sign = params.getValue("sign"),
                    )
                } catch (ex: Exception) {
                    pendingWechatWaiter.getAndSet(null)?.invoke(Result.failure(ex))
                }
            }
        } catch (_: RejectedExecutionException) {
            pendingWechatWaiter.getAndSet(null)?.invoke(
                Result.failure(BridgeCallSupport.BridgeCallException("E_INTERNAL", "支付服务已关闭"))
            )
        }
    }

    fun handleWechatCallbackIntent(intent: Intent) {
        val errCode = sdkAdapter.extractWechatErrCode(intent)
        // The order number is consumed before the waiter check, so pay.returned fires even when no
        // waiter is pending.
        val orderNo = pendingWechatOrderRef.getAndSet(null)
        if (!orderNo.isNullOrBlank()) {
            eventEmitter("pay.returned", linkedMapOf("orderNo" to orderNo))
        }
        // Returns silently when the waiter was already resolved or replaced.
        val waiter = pendingWechatWaiter.getAndSet(null) ?: return
        // 0 succeeds, -2 becomes E_CANCELLED, and any other code becomes E_PAY_FAILED with the
        // code in its message, e.g. -1 gives "微信支付未完成：-1".
        when (errCode) {
            0 -> waiter(Result.success(linkedMapOf("errCode" to 0)))
            -2 -> waiter(
                Result.failure(BridgeCallSupport.BridgeCallException("E_CANCELLED", "用户取消微信支付"))
            )
            else -> waiter(
                Result.failure(
                    BridgeCallSupport.BridgeCallException("E_PAY_FAILED", "微信支付未完成：$errCode")
                )
            )
        }
    }

    // Tries the raw string, then its URL-decoded form, matching JSON before query syntax. For
    // example, "biz_content=%7B%22out_trade_no%22%3A%22A1%22%7D" matches neither pattern raw, but
    // decoded it gives {"out_trade_no":"A1"} and returns A1.
    private fun extractOrderNo(orderStr: String): String? {
        // A malformed escape makes decoding fail, which leaves only the raw string as a candidate.
        val decodedOrderStr = runCatching {
            URLDecoder.decode(orderStr, StandardCharsets.UTF_8.name())
        }.getOrNull().orEmpty()
        val candidates = ArrayList<String>(2)
        candidates.add(orderStr)
        if (decodedOrderStr.isNotEmpty() && decodedOrderStr != orderStr) {
            candidates.add(decodedOrderStr)
        }
        val jsonOutTradeNoPattern = Regex("\"out_trade_no\"\\s*:\\s*\"([^\"]+)\"")
        // The key must follow the start, ?, & or a quote. The value stops at & or a quote, so both
        // out_trade_no=A1&x and out_trade_no="A1" yield A1.
        val queryOutTradeNoPattern = Regex("(?:^|[?&\"])out_trade_no=\"?([^&\"]+)")
        for (candidate in candidates) {
            val jsonMatch = jsonOutTradeNoPattern.find(candidate)?.groupValues?.getOrNull(1)
            if (!jsonMatch.isNullOrBlank()) {
                return jsonMatch
            }
            val queryMatch = queryOutTradeNoPattern.find(candidate)?.groupValues?.getOrNull(1)
            if (!queryMatch.isNullOrBlank()) {
                return queryMatch
            }
        }
        return null
    }

    companion object {
        private val activeInstance = AtomicReference<PaymentCoordinator?>()
        private val pendingWechatWaiter = AtomicReference<((Result<Map<String, Any>>) -> Unit)?>()
        private val pendingWechatOrderRef = AtomicReference<String?>()

        /**
         * Dropped when no instance has been constructed yet.
         */
        fun dispatchWechatEntryIntent(intent: Intent) {
            activeInstance.get()?.handleWechatCallbackIntent(intent)
        }
    }
}
