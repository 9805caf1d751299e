// Stand-in for the set-up calls of Facebook's SDK (an ad service, not rebuilt): keeps what
// FacebookPlugin.initFacebook hands it; j() initialises and refuses without id and token.
package k0

object r_2 {
    var applicationId: String? = null
    private var clientToken: String? = null
    private val flags = BooleanArray(3)
    var initialized = false

    fun U(applicationId: String) {
        this.applicationId = applicationId
    }

    fun X(clientToken: String) {
        this.clientToken = clientToken
    }

    fun T(flag: Boolean) {
        flags[0] = flag
    }

    fun W(flag: Boolean) {
        flags[1] = flag
    }

    fun V(flag: Boolean) {
        flags[2] = flag
    }

    fun j() {
        check(!applicationId.isNullOrEmpty() && !clientToken.isNullOrEmpty()) { "The SDK needs an application id and a client token" }
        initialized = true
    }
}
