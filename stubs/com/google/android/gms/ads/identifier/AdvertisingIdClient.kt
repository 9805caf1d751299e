// Stand-in for Google Play services' advertising id client (an ad service, not rebuilt): the id is
// the device's secure setting "advertising_id", null when unset.
package com.google.android.gms.ads.identifier

import android.content.Context
import android.provider.Settings

object AdvertisingIdClient {
    class Info(private val id: String?) {
        fun getId(): String? = id
    }

    @JvmStatic
    fun getAdvertisingIdInfo(context: Context): Info =
        Info(Settings.Secure.getString(context.contentResolver, "advertising_id"))
}
