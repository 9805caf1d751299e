package app.plugin.facebook

import android.content.Context
import android.os.Handler
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.concurrent.thread

/**
 * Uploads a local file: asks authUrl (with b and path) for the address to put it at, then PUTs the
 * file's bytes there.
 */
class FileUploader(private val authUrl: String?) {

    private var b: String? = null

    fun applyOption(b: String) {
        this.b = b
    }

    fun upload(localPath: String?, path: String?, context: Context, listener: UploadListener) {
        val b = this.b
        thread {
            val failure = try {
                uploadFile(localPath, path, b)
            } catch (exception: Exception) {
                exception.toString()
            }
            // Channel replies must be sent on the main thread.
            Handler(context.mainLooper).post {
                if (failure == null) listener.onSuccess() else listener.onFailure(failure)
            }
        }
    }

    /**
     * Returns null once the file is stored, else why it is not.
     */
    private fun uploadFile(localPath: String?, path: String?, b: String?): String? {
        if (authUrl == null || authUrl.length == 0) {
            return "no authUrl"
        }
        val file = File(localPath ?: "")
        if (!file.isFile) {
            return "no file $localPath"
        }
        val query = "b=" + URLEncoder.encode(b ?: "", "utf-8") + "&path=" + URLEncoder.encode(path ?: "", "utf-8")
        val auth = URL("$authUrl?$query").openConnection() as HttpURLConnection
        if (auth.responseCode / 100 != 2) {
            return "auth answered ${auth.responseCode}"
        }
        val url = JSONObject(auth.inputStream.bufferedReader().use { it.readText() }).getString("url")
        val put = URL(url).openConnection() as HttpURLConnection
        put.requestMethod = "PUT"
        put.doOutput = true
        put.outputStream.use { it.write(file.readBytes()) }
        return if (put.responseCode / 100 == 2) null else "upload answered ${put.responseCode}"
    }
}
