/*
 * Saves an image from a URL through MediaSaveService. Validation and reading the URL happen on the
 * calling thread, and only the save itself is queued on ioExecutor. Both stages reply through the
 * BridgeReplyPort.
 */
package com.veldanor.app.bridge

import com.veldanor.app.bridge.BridgeCallSupport.BridgeCallException
import com.veldanor.app.bridge.BridgeCallSupport.BridgeReplyPort
import com.veldanor.app.bridge.BridgeCallSupport.requireNonEmptyString
import com.veldanor.app.bridge.BridgeCallSupport.validateCallParams
import com.veldanor.app.media.MediaSaveService
import java.util.concurrent.Executor

/**
 * `media.saveImage` 的具体执行体。参数同步校验后，经 [MediaSaveService] 在 [ioExecutor] 上保存图片，
 * 结果经 [BridgeReplyPort] 回传；保存失败 → E_INTERNAL。
 */
class MediaHandler(
    private val service: MediaSaveService,
    private val ioExecutor: Executor,
) {
    fun handleSaveImage(params: Any?, reply: BridgeReplyPort) {
        // url is declared outside the try so the queued task can capture it; the return in the
        // catch guarantees it is assigned past this point.
        val url: String
        try {
            validateCallParams("media.saveImage", params)
            val p = params as Map<String, Any>
            url = requireNonEmptyString(p, "url")
        } catch (ex: BridgeCallException) {
            reply.rejectException(ex)
            return
        }
        // Work is queued only after validation succeeds, so invalid calls are rejected before
        // anything is queued.
        ioExecutor.execute {
            try {
                service.saveImage(url)
                reply.resolveNull()
            } catch (ex: BridgeCallException) {
                reply.rejectException(ex)
            } catch (ex: Exception) {
                // Non-bridge save failures get a fixed message, and the exception text is not sent
                // to the caller.
                reply.rejectError("E_INTERNAL", "保存图片到相册失败")
            }
        }
    }
}
