/*
 * Routes auth bridge calls to AuthRefreshClient after one shared parameter check. Saving a session
 * runs on the calling thread and replies before dispatch returns. One-tap login, token refresh and
 * session clearing are queued on ioExecutor and reply later from that executor's thread. Results
 * only ever reach the caller through the given BridgeReplyPort, never through a return value.
 */
package com.veldanor.app.bridge

import com.veldanor.app.auth.AuthRefreshClient
import com.veldanor.app.bridge.BridgeCallSupport.BridgeCallException
import com.veldanor.app.bridge.BridgeCallSupport.BridgeReplyPort
import com.veldanor.app.bridge.BridgeCallSupport.requireNonEmptyString
import com.veldanor.app.bridge.BridgeCallSupport.requireNumber
import com.veldanor.app.bridge.BridgeCallSupport.validateCallParams
import java.util.concurrent.Executor

/**
 * `auth.*` 的具体执行体。`auth.save` 同步执行；`auth.oneTap` / `auth.refresh` / `auth.clear` 放到
 * [ioExecutor] 执行，结果经 [BridgeReplyPort] 回传。
 */
class AuthHandler(
    private val authClient: AuthRefreshClient,
    private val ioExecutor: Executor,
) {
    fun dispatch(name: String, params: Any?, reply: BridgeReplyPort) {
        // 统一参数校验，失败直接拒绝。
        try {
            // Validation runs before the name switch, so bad params are rejected before any client
            // method runs or any task is queued.
            validateCallParams(name, params)
        } catch (ex: BridgeCallException) {
            reply.rejectException(ex)
            return
        }
        when (name) {
            "auth.save" -> {
                try {
                    // If params is not a map, the cast failure falls into the generic Exception
                    // branch below and is reported as E_INTERNAL.
                    val p = params as Map<String, Any>
                    val accessToken = requireNonEmptyString(p, "accessToken")
                    val refreshToken = requireNonEmptyString(p, "refreshToken")
                    // Any fractional part is dropped by toLong, e.g. 1700000000000.9 is saved as
                    // 1700000000000.
                    val expiresAt = requireNumber(p, "expiresAt").toLong()
                    authClient.saveSession(accessToken, refreshToken, expiresAt)
                    reply.resolveNull()
                } catch (ex: BridgeCallException) {
                    reply.rejectException(ex)
                } catch (ex: Exception) {
                    // Any non-bridge failure, including one from saveSession, gets a fixed code
                    // and message, so the exception text is not sent to the caller.
                    reply.rejectError("E_INTERNAL", "保存登录凭证失败")
                }
            }
            "auth.oneTap" -> ioExecutor.execute {
                try {
                    reply.resolve(authClient.oneTapLogin())
                } catch (ex: BridgeCallException) {
                    reply.rejectException(ex)
                } catch (ex: Exception) {
                    // As with refresh, any other failure still answers the caller, as E_NETWORK.
                    reply.rejectError("E_NETWORK", "一键登录异常")
                }
            }
            "auth.refresh" -> ioExecutor.execute {
                try {
                    reply.resolve(authClient.refreshAccessToken())
                } catch (ex: BridgeCallException) {
                    reply.rejectException(ex)
                } catch (ex: Exception) {
                    // Non-bridge failures during refresh are classed as E_NETWORK rather than
                    // E_INTERNAL.
                    reply.rejectError("E_NETWORK", "刷新访问令牌异常")
                }
            }
            "auth.clear" -> ioExecutor.execute {
                authClient.clearSession()
                reply.resolveNull()
            }
            else -> reply.rejectError("E_UNSUPPORTED", "未知认证方法：$name")
        }
    }
}
