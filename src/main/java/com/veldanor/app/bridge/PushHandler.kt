/*
 * Dispatches push bridge calls to NotificationChannels after a shared validation step. Reading the
 * permission state replies on the calling thread. Requesting permission replies from the result
 * callback. Registering for push runs on ioExecutor. Every outcome goes through the
 * BridgeReplyPort, and bridge exceptions keep their own codes.
 */
package com.veldanor.app.bridge

import com.veldanor.app.bridge.BridgeCallSupport.BridgeCallException
import com.veldanor.app.bridge.BridgeCallSupport.BridgeReplyPort
import com.veldanor.app.bridge.BridgeCallSupport.validateCallParams
import com.veldanor.app.push.NotificationChannels
import java.util.concurrent.Executor

/**
 * `push.*` 分发。注册推送放 [ioExecutor] 异步执行；读取权限同步回复；申请权限经回调回复。
 * 结果统一经 [BridgeReplyPort] 回传。
 */
class PushHandler(
    private val channels: NotificationChannels,
    private val ioExecutor: Executor,
) {
    fun dispatch(name: String, params: Any?, reply: BridgeReplyPort) {
        try {
            // Rejected params end the call here, before any permission or registration work
            // starts.
            validateCallParams(name, params)
        } catch (ex: BridgeCallException) {
            reply.rejectException(ex)
            return
        }
        when (name) {
            "push.permission" -> {
                // Synchronous: the current state is resolved before dispatch returns.
                reply.resolve(channels.currentPermissionState())
            }
            "push.request" -> {
                // 权限申请为异步回调，结果在回调中回复
                channels.requestPermission { result ->
                    result.fold({ reply.resolve(it) }) { ex ->
                        when (ex) {
                            is BridgeCallException -> reply.rejectException(ex)
                            else -> reply.rejectError("E_INTERNAL", "请求通知权限失败")
                        }
                    }
                }
            }
            "push.register" -> ioExecutor.execute {
                try {
                    reply.resolve(channels.registerPush())
                } catch (ex: BridgeCallException) {
                    reply.rejectException(ex)
                } catch (ex: Exception) {
                    // Non-bridge registration failures are classed as E_NETWORK rather than
                    // E_INTERNAL.
                    reply.rejectError("E_NETWORK", "注册推送令牌失败")
                }
            }
            else -> reply.rejectError("E_UNSUPPORTED", "未知推送方法：$name")
        }
    }
}
