// Stand-in for Flutter's embedding API (the host engine is not served by any registry): called members only.
package io.flutter.plugin.common

class MethodCall(@JvmField val method: String?, private val arguments: Map<String, Any?>?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = arguments?.get(key) as T?
}
