/*
 * Routes `share.*` bridge calls to the share coordinator and answers through the reply port. Each
 * call is validated first, its fields are read out of the params map, and the coordinator's result
 * is resolved. Bridge errors keep their own code, and any other failure is reported as a fixed
 * internal error.
 */
package com.veldanor.app.bridge

import com.veldanor.app.bridge.BridgeCallSupport.BridgeCallException
import com.veldanor.app.bridge.BridgeCallSupport.BridgeReplyPort
import com.veldanor.app.bridge.BridgeCallSupport.optionalString
import com.veldanor.app.bridge.BridgeCallSupport.requireNonEmptyString
import com.veldanor.app.bridge.BridgeCallSupport.validateCallParams
import com.veldanor.app.share.ShareCoordinator

/** [ShareHandler] 把微信/系统分享能力封装成壳层统一桥接调用。 */
class ShareHandler(private val coordinator: ShareCoordinator) {
  /** 分发 `share.*` 方法，只做参数校验并转给分享协调层。 */
  fun dispatch(name: String, params: Any?, reply: BridgeReplyPort) {
    // Every outcome ends in exactly one resolve or reject on the reply port.
    try {
      validateCallParams(name, params)
      // This unchecked cast relies on the check above. A non-map params value throws
      // ClassCastException here, which the generic catch turns into E_INTERNAL.
      val payload = params as Map<String, Any>
      // Arguments are read in the order written, so the first missing required field decides the
      // error, and the coordinator is never called for that request.
      when (name) {
        "share.wechat" ->
            reply.resolve(
                coordinator.shareWechat(
                    scene = requireNonEmptyString(payload, "scene"),
                    url = requireNonEmptyString(payload, "url"),
                    title = requireNonEmptyString(payload, "title"),
                    desc = requireNonEmptyString(payload, "desc"),
                    thumbUrl = requireNonEmptyString(payload, "thumbUrl")))
        "share.system" ->
            reply.resolve(
                coordinator.shareSystem(
                    title = requireNonEmptyString(payload, "title"),
                    text = optionalString(payload, "text"),
                    url = requireNonEmptyString(payload, "url"),
                    imageUrl = optionalString(payload, "imageUrl")))
        else -> reply.rejectError("E_UNSUPPORTED", "未知分享方法：$name")
      }
    } catch (ex: BridgeCallException) {
      // The exception's own code and message go back to the caller unchanged.
      reply.rejectException(ex)
    } catch (e: Exception) {
      // Exceptions thrown by the coordinator also land here, and their message is replaced by a
      // fixed one.
      reply.rejectError("E_INTERNAL", "执行分享调用失败")
    }
  }
}
