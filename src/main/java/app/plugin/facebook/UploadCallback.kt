/*
 * Turns upload outcomes into a channel reply: success returns the target path, and failure returns
 * error "-1" with the message.
 */
package app.plugin.facebook

import io.flutter.plugin.common.MethodChannel

class UploadCallback(private val result: MethodChannel.Result, private val path: String?) : UploadListener {

    override fun onFailure(message: String?) {
        result.error("-1", message, null)
    }

    override fun onSuccess() {
        result.success(path)
    }
}
