// Stand-in for Facebook's app events logger (an ad service, not rebuilt): refuses before the SDK is
// initialised, then writes each event, with the application id and its values, to Android's log.
package com.facebook.appevents

import android.app.Application
import android.content.Context
import android.os.Bundle
import android.util.Log
import com.facebook.FacebookSdk
import java.math.BigDecimal
import java.util.Currency

class AppEventsLogger private constructor(private val applicationId: String?) {

    fun logEvent(name: String) {
        write(name, "")
    }

    fun logPurchase(amount: BigDecimal, currency: Currency, parameters: Bundle) {
        val values = parameters.keySet().joinToString("") { " $it=${parameters.get(it)}" }
        write("fb_mobile_purchase", " amount=${amount.toPlainString()} currency=${currency.currencyCode}$values")
    }

    private fun write(name: String, values: String) {
        Log.i("AppEventsLogger", "app $applicationId event $name$values")
    }

    companion object {
        @JvmStatic
        fun newLogger(context: Context): AppEventsLogger {
            check(FacebookSdk.initialized) { "The SDK has not been initialised" }
            return AppEventsLogger(FacebookSdk.applicationId)
        }

        @JvmStatic
        fun activateApp(application: Application) {
            newLogger(application).write("activate_app", " package=${application.packageName}")
        }
    }
}
