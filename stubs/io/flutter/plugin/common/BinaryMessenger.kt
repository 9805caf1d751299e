// Stand-in for Flutter's embedding API (the host engine is not served by any registry): the engine
// keeps each channel's handler under the channel's name and sends the calls of that channel to it.
package io.flutter.plugin.common

interface BinaryMessenger {
    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?)
}
