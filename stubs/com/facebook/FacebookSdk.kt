// Stand-in for the set-up calls of Facebook's SDK (an ad service, not rebuilt): keeps what
// FacebookPlugin.initFacebook hands it; fullyInitialize() refuses without id and token.
package com.facebook

object FacebookSdk {
    var applicationId: String? = null
        private set
    private var clientToken: String? = null
    var initialized = false

    fun setApplicationId(applicationId: String) {
        this.applicationId = applicationId
    }

    fun setClientToken(clientToken: String) {
        this.clientToken = clientToken
    }

    // The stand-in collects no advertiser id and logs only what it is asked to, so these switches
    // change nothing here.
    fun setAdvertiserIDCollectionEnabled(flag: Boolean) {
    }

    fun setAutoLogAppEventsEnabled(flag: Boolean) {
    }

    fun setAutoInitEnabled(flag: Boolean) {
    }

    fun fullyInitialize() {
        check(!applicationId.isNullOrEmpty() && !clientToken.isNullOrEmpty()) { "The SDK needs an application id and a client token" }
        initialized = true
    }
}
