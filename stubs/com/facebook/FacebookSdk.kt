// Stand-in for the set-up calls of Facebook's SDK (an ad service, not rebuilt): keeps what
// FacebookPlugin.initFacebook hands it; fullyInitialize() refuses without id and token.
package com.facebook

object FacebookSdk {
    var applicationId: String? = null
        private set
    private var clientToken: String? = null
    private var advertiserIdCollectionEnabled = false
    private var autoLogAppEventsEnabled = false
    private var autoInitEnabled = false
    var initialized = false

    fun setApplicationId(applicationId: String) {
        this.applicationId = applicationId
    }

    fun setClientToken(clientToken: String) {
        this.clientToken = clientToken
    }

    fun setAdvertiserIDCollectionEnabled(flag: Boolean) {
        advertiserIdCollectionEnabled = flag
    }

    fun setAutoLogAppEventsEnabled(flag: Boolean) {
        autoLogAppEventsEnabled = flag
    }

    fun setAutoInitEnabled(flag: Boolean) {
        autoInitEnabled = flag
    }

    fun fullyInitialize() {
        check(!applicationId.isNullOrEmpty() && !clientToken.isNullOrEmpty()) { "The SDK needs an application id and a client token" }
        initialized = true
    }
}
