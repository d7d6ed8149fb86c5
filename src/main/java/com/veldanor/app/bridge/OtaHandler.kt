/*
 * Connects the OTA bridge calls to OtaSlotStateMachine. After a shared validation step, an update
 * check runs on ioExecutor and replies from there. A status read replies on the calling thread
 * before dispatch returns.
 */
package com.veldanor.app.bridge

import com.veldanor.app.bridge.BridgeCallSupport.BridgeCallException
import com.veldanor.app.bridge.BridgeCallSupport.BridgeReplyPort
import com.veldanor.app.bridge.BridgeCallSupport.validateCallParams
import com.veldanor.app.ota.OtaSlotStateMachine
import java.util.concurrent.Executor

/**
 * `ota.*` 的具体执行体。检查更新放 [ioExecutor]；读取状态同步回复。
 */
class OtaHandler(
    private val stateMachine: OtaSlotStateMachine,
    private val ioExecutor: Executor,
) {
    fun dispatch(name: String, params: Any?, reply: BridgeReplyPort) {
        try {
            // Validation runs once for every OTA name, so rejected params never reach the state
            // machine.
            validateCallParams(name, params)
        } catch (ex: BridgeCallException) {
            reply.rejectException(ex)
            return
        }
        when (name) {
            "ota.check" -> ioExecutor.execute {
                try {
                    reply.resolve(stateMachine.checkForUpdate())
                } catch (ex: BridgeCallException) {
                    reply.rejectException(ex)
                } catch (ex: Exception) {
                    // Non-bridge failures of the update check are reported as E_NETWORK, with a
                    // fixed message.
                    reply.rejectError("E_NETWORK", "检查热更新失败")
                }
            }
            "ota.status" -> reply.resolve(stateMachine.status())
            else -> reply.rejectError("E_UNSUPPORTED", "未知 OTA 调用：$name")
        }
    }
}
