package app.plugin.facebook

/**
 * Told once, on the main thread, how an upload ended.
 */
interface UploadListener {
    fun onSuccess()

    fun onFailure(message: String?)
}
