/*
 * Maps live-activity and widget bridge calls onto LiveUpdateManager, all on the calling thread.
 * Validation and every branch share one try block, so any failure is turned into a reply. Bridge
 * exceptions keep their own code, and everything else becomes E_INTERNAL.
 */
package com.veldanor.app.bridge

import com.veldanor.app.bridge.BridgeCallSupport.BridgeCallException
import com.veldanor.app.bridge.BridgeCallSupport.BridgeReplyPort
import com.veldanor.app.bridge.BridgeCallSupport.validateCallParams
import com.veldanor.app.live.LiveUpdateManager

/**
 * `liveActivity.*` / `widget.update` 的具体执行体。
 * 参数校验失败按校验异常拒绝；其余处理失败统一回复 E_INTERNAL。
 */
class LiveHandler(private val manager: LiveUpdateManager) {
    fun dispatch(name: String, params: Any?, reply: BridgeReplyPort) {
        try {
            // Sits inside the same try as the branches, so a throw from startOrUpdate, end or
            // updateWidgetPayload is caught by the same handlers.
            validateCallParams(name, params)
            when (name) {
                "liveActivity.start" -> {
                    val p = params as Map<String, Any?>
                    // If matchId is missing or not a string, this cast throws and the call is
                    // answered with E_INTERNAL rather than a validation error.
                    val matchId = p["matchId"] as String
                    @Suppress("UNCHECKED_CAST") val attrs = p["attrs"] as Map<String, Any?>
                    @Suppress("UNCHECKED_CAST") val state = p["state"] as Map<String, Any?>
                    // Whatever startOrUpdate returns is sent back unchanged as the call's result.
                    reply.resolve(manager.startOrUpdate(matchId, attrs, state))
                }
                "liveActivity.end" -> {
                    val p = params as Map<String, Any?>
                    val matchId = p["matchId"] as String
                    // The final state is optional: a missing or non-map value reaches end as null
                    // instead of failing.
                    @Suppress("UNCHECKED_CAST") val finalState = p["state"] as? Map<String, Any?>
                    manager.end(matchId, finalState)
                    reply.resolveNull()
                }
                "liveActivity.list" -> reply.resolve(manager.listActive())
                "widget.update" -> {
                    val p = params as Map<String, Any?>
                    // The payload is required, and a missing or non-map value ends in E_INTERNAL
                    // via the cast.
                    @Suppress("UNCHECKED_CAST") val payload = p["payload"] as Map<String, Any?>
                    manager.updateWidgetPayload(payload)
                    reply.resolveNull()
                }
                else -> reply.rejectError("E_UNSUPPORTED", "未知实况调用：$name")
            }
        } catch (ex: BridgeCallException) {
            reply.rejectException(ex)
        } catch (ex: Exception) {
            reply.rejectError("E_INTERNAL", "处理实况或小组件调用失败")
        }
    }
}
