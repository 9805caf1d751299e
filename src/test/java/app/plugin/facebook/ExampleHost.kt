package app.plugin.facebook

import android.app.Activity
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File

/**
 * The example: plays the Flutter engine and the Dart side. Attaches FacebookPlugin with the
 * application context and an activity, sends each call of the file named by -Dcalls (the method,
 * then an optional JSON object of arguments) through the channel and prints the reply.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {

    @Test
    fun run() {
        ShadowLog.stream = System.out
        val engine = Engine()
        engine.attach(Robolectric.buildActivity(Activity::class.java).setup().get())
        for (line in File(System.getProperty("calls", "example/calls.txt")).readLines().filter { it.isNotBlank() }) {
            val method = line.trim().substringBefore(" ")
            val json = JSONObject(line.trim().substringAfter(" ", "{}"))
            val reply = engine.call(method, json.keys().asSequence().associateWith { json.get(it) })
            println("$method -> $reply")
            shadowOf(engine.app).nextStartedActivity?.let { println("  started ${it.toUri(0)}") }
        }
    }
}

/** A reply through the channel: the success value, or the error's code and message. */
data class Reply(val value: Any?, val errorCode: String? = null, val errorMessage: String? = null) {
    override fun toString() = if (errorCode == null) "success $value" else "error $errorCode: $errorMessage"
}

/** The engine's part: keeps each channel's handler under its name and sends the calls to it. */
class Engine : BinaryMessenger {
    val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
    val app = RuntimeEnvironment.getApplication()
    val binding = FlutterPlugin.FlutterPluginBinding(app, this)
    val plugin = FacebookPlugin()

    override fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    fun attach(activity: Activity?) {
        plugin.onAttachedToEngine(binding)
        activity?.let { plugin.onAttachedToActivity(ActivityPluginBinding(it)) }
    }

    /** Sends one call and idles the main looper until it is answered, five seconds at most; null: no reply. */
    fun call(method: String, arguments: Map<String, Any?> = emptyMap()): Reply? {
        var reply: Reply? = null
        handlers.getValue("WIAS00yqpYCYCK5z").onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) {
                reply = Reply(result)
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply = Reply(null, errorCode, errorMessage)
            }
        })
        val deadline = System.currentTimeMillis() + 5000
        while (reply == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return reply
    }
}
