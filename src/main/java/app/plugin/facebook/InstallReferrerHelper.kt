/*
 * Keeps one shared helper, reached through getInstance, whose fetchReferrer opens a fresh
 * InstallReferrerClient for each call. The reply comes only from the setup callback: the referrer
 * string on OK, otherwise an error with code "-1" and either the response code or the exception
 * message.
 */
package app.plugin.facebook

import android.content.Context
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import io.flutter.plugin.common.MethodChannel

/**
 * Reads the install referrer from the Play Store's referrer service and answers one call with it.
 */
class InstallReferrerHelper private constructor() {

    fun fetchReferrer(result: MethodChannel.Result, context: Context) {
        val client = InstallReferrerClient.newBuilder(context).build()
        client.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                try {
                    if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                        // Reading installReferrer can throw after a successful setup; the catch
                        // below turns that into a "-1" error, so the call is still answered.
                        result.success(client.installReferrer.installReferrer)
                    } else {
                        // The tests see "install referrer response 2" when no Play Store referrer
                        // service is installed.
                        result.error("-1", "install referrer response $responseCode", null)
                    }
                } catch (exception: Exception) {
                    result.error("-1", exception.message, null)
                } finally {
                    // Runs after every branch, so each client is closed once its single reply has
                    // been sent.
                    client.endConnection()
                }
            }

            override fun onInstallReferrerServiceDisconnected() {
            }
        })
    }

    companion object {
        private val instance = InstallReferrerHelper()

        fun getInstance(): InstallReferrerHelper = instance
    }
}
