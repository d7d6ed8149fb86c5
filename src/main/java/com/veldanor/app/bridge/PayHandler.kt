/*
 * Dispatches payment bridge calls. Names under pay.iap. are refused outright. Alipay and WeChat
 * payments are handed to PaymentCoordinator, and the reply is sent later from its result callback.
 * Listing the payment methods replies at once. A completed payment resolves with the coordinator's
 * value. A failure becomes either the bridge error's own code or E_PAY_FAILED.
 */
package com.veldanor.app.bridge

import com.veldanor.app.bridge.BridgeCallSupport.BridgeCallException
import com.veldanor.app.bridge.BridgeCallSupport.BridgeReplyPort
import com.veldanor.app.bridge.BridgeCallSupport.validateCallParams
import com.veldanor.app.pay.PaymentCoordinator

/**
 * `pay.*` 分发。Android 端不支持 Apple 应用内购买（`pay.iap.*`），直接拒绝。
 * 支付宝/微信支付经 [PaymentCoordinator] 发起，结果在回调中经 [BridgeReplyPort] 回传。
 */
class PayHandler(
    private val coordinator: PaymentCoordinator,
) {
    fun dispatch(name: String, params: Any?, reply: BridgeReplyPort) {
        // This prefix check comes before validation, so any name such as pay.iap.purchase is
        // refused with E_UNSUPPORTED whatever its params.
        if (name.startsWith("pay.iap.")) {
            // Android 端不支持 Apple 内购，显式拒绝
            reply.rejectError("E_UNSUPPORTED", "Android 端不支持 Apple 应用内购买")
            return
        }
        try {
            validateCallParams(name, params)
        } catch (ex: BridgeCallException) {
            reply.rejectException(ex)
            return
        }
        when (name) {
            "pay.alipay" -> {
                val p = params as Map<String, Any>
                // orderStr is cast to String and passed on as is.
                val orderStr = p["orderStr"] as String
                // dispatch returns before the payment finishes; the reply happens only when the
                // coordinator invokes this callback.
                coordinator.startAlipay(orderStr) { result ->
                    result.fold({ reply.resolve(it) }) { ex ->
                        when (ex) {
                            is BridgeCallException -> reply.rejectException(ex)
                            else -> reply.rejectError("E_PAY_FAILED", "支付宝支付失败")
                        }
                    }
                }
            }
            "pay.wechat" -> {
                val raw = params as Map<String, Any>
                // linkedMapOf keeps insertion order, so the fields reach startWechatPay in the
                // listed order. Each required value must already be a String, so a numeric
                // timestamp would fail its cast.
                val stringParams = linkedMapOf(
                    "appId" to (raw["appId"] as String),
                    "partnerId" to (raw["partnerId"] as String),
                    "prepayId" to (raw["prepayId"] as String),
                    "package" to (raw["package"] as String),
                    "nonceStr" to (raw["nonceStr"] as String),
                    "timestamp" to (raw["timestamp"] as String),
                    "sign" to (raw["sign"] as String),
                )
                // 可选的 orderNo：为非空白字符串时一并传入
                (raw["orderNo"] as? String)?.takeIf { it.isNotBlank() }?.let { stringParams["orderNo"] = it }
                // As with Alipay, a bridge error keeps its code and any other failure becomes
                // E_PAY_FAILED.
                coordinator.startWechatPay(stringParams) { result ->
                    result.fold({ reply.resolve(it) }) { ex ->
                        when (ex) {
                            is BridgeCallException -> reply.rejectException(ex)
                            else -> reply.rejectError("E_PAY_FAILED", "微信支付失败")
                        }
                    }
                }
            }
            "pay.methods" -> reply.resolve(coordinator.supportedMethods())
            else -> reply.rejectError("E_UNSUPPORTED", "未知支付方法：$name")
        }
    }
}
