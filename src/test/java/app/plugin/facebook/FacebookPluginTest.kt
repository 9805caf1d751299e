/*
 * Drives FacebookPlugin through Engine one channel call at a time and checks each Reply together
 * with its side effects: lines logged under the AppEventsLogger tag, activities started on the
 * Robolectric application, and files written by a local UploadServer. Before each test, the SDK's
 * initialized flag is reset, because it outlives a test, and the plugin is attached to an activity
 * whose intent carries a "message" extra. In these tests, a missing argument, a missing file or a
 * missing activity all come back as error code "-1".
 */
package app.plugin.facebook

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Bundle
import android.provider.Settings
import android.telephony.TelephonyManager
import com.facebook.FacebookSdk
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLog
import uploadserver.UploadServer

@RunWith(RobolectricTestRunner::class)
class FacebookPluginTest {

    /**
     * Holds both the server's upload folder and the local source file, and is deleted after each
     * test.
     */
    @get:Rule
    val folder = TemporaryFolder()

    private val engine = Engine()
    private val app = engine.app

    @Before
    fun attach() {
        // The SDK stand-in is a process-wide object, as Facebook's SDK is.
        FacebookSdk.initialized = false
        // The "message" extra is what getAppPushInfo answers with on its first call.
        engine.attach(Robolectric.buildActivity(Activity::class.java, Intent().putExtra("message", "hello")).setup().get())
    }

    /**
     * Messages in the order they were logged, so a test can compare the exact sequence of events.
     */
    private fun events() = ShadowLog.getLogsForTag("AppEventsLogger").map { it.msg }

    @Test
    fun startDetachesAndReattaches() {
        // "-20" proves that the handler was registered and that unknown methods get their own
        // code.
        assertEquals("-20", engine.call("noSuchMethod")!!.errorCode)
        engine.plugin.onDetachedFromActivity()
        // Detaching registers a null handler, which Engine.setMessageHandler turns into a removal.
        engine.plugin.onDetachedFromEngine(engine.binding)
        assertTrue(engine.handlers.isEmpty())
        // Attaching again without an activity still serves calls that only need the application
        // context.
        engine.attach(null)
        assertEquals(Reply(true), engine.call("isPackageInstalled", mapOf("package" to app.packageName)))
    }

    @Test
    fun createFacebookInstanceActivatesOnceAndReportsEvents() {
        // Without clientToken, fullyInitialize's check throws and the call answers "-1".
        assertEquals("-1", engine.call("createFacebookInstance", mapOf("applicationId" to "42"))!!.errorCode)
        assertEquals(Reply(true), engine.call("createFacebookInstance", mapOf("applicationId" to "42", "clientToken" to "t")))
        // The second successful call, with id 43, adds no log lines, so activation happens only
        // once and events keep id 42.
        assertEquals(Reply(true), engine.call("createFacebookInstance", mapOf("applicationId" to "43", "clientToken" to "t")))
        assertEquals(listOf("app 42 event activate_app package=${app.packageName}", "app 42 event fb_mobile_activate_app"), events())

        // A money value of 0.0 is logged as a plain event; 2.5 becomes a purchase in USD with
        // fb_num_items also set to 2.5.
        assertEquals(Reply(""), engine.call("fbEventReporting", mapOf("name" to "level_up", "money" to 0.0)))
        assertEquals(Reply(""), engine.call("fbEventReporting", mapOf("name" to "buy", "money" to 2.5)))
        // drop(2) skips the two activation lines already checked above.
        assertEquals(listOf("app 42 event level_up", "app 42 event fb_mobile_purchase amount=2.5 currency=USD fb_num_items=2.5"), events().drop(2))
    }

    @Test
    fun fbEventReportingBeforeCreateFacebookInstanceStillAnswers() {
        assertEquals(Reply(""), engine.call("fbEventReporting", mapOf("name" to "level_up")))
        assertTrue(events().isEmpty())
    }

    @Test
    fun fileUploadStoresTheFileAndAnswersPath() {
        // "-19" means no createFileUploadInstance call has been made yet.
        assertEquals("-19", engine.call("fileUpload", mapOf("localPath" to "x", "path" to "p", "b" to "b"))!!.errorCode)

        // Port 0 lets the server pick any free port, which authUrl then reads back.
        val server = UploadServer.start(0, folder.newFolder("server"))
        try {
            val authUrl = "http://127.0.0.1:${server.address.port}/auth"
            // b "bucket" becomes the first folder under the server's upload folder.
            assertEquals(Reply(""), engine.call("createFileUploadInstance", mapOf("authUrl" to authUrl, "sk" to "k", "b" to "bucket")))
            val local = folder.newFile("a.txt").apply { writeText("file body") }
            // The space is encoded in the auth query and in the PUT URL and decoded by the server,
            // so the file lands at server/bucket/dir/a b.txt and the reply is the given path.
            assertEquals(Reply("dir/a b.txt"), engine.call("fileUpload", mapOf("localPath" to local.path, "path" to "dir/a b.txt")))
            assertArrayEquals(local.readBytes(), folder.root.resolve("server/bucket/dir/a b.txt").readBytes())

            // The local file does not exist, so FileUploader stops before contacting the server
            // and the call answers "-1".
            val missing = engine.call("fileUpload", mapOf("localPath" to folder.root.resolve("none").path, "path" to "p"))!!
            assertEquals("-1", missing.errorCode)
        } finally {
            // In finally so the port is released even when an assertion fails; 0 means no delay.
            server.stop(0)
        }
    }

    @Test
    fun returnToTheDesktopStartsHome() {
        assertEquals(Reply(""), engine.call("returnToTheDesktop"))
        assertTrue(shadowOf(app).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
    }

    @Test
    fun viewUpdatesOpensTheStorePageAndTheWebPageWithoutStore() {
        assertEquals(Reply(""), engine.call("viewUpdates"))
        assertEquals("market://details?id=${app.packageName}", shadowOf(app).nextStartedActivity.dataString)

        val browser = ComponentName("browser", "Browser")
        shadowOf(app.packageManager).addActivityIfNotPresent(browser)
        shadowOf(app.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
        // From here on, only intents that some activity resolves can start; the registered browser
        // matches https, and the second reply shows the web page.
        shadowOf(app).checkActivities(true)
        assertEquals(Reply(""), engine.call("viewUpdates"))
        assertEquals("https://play.google.com/store/apps/details?id=${app.packageName}", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun googleInstallReferrerAsksThePlayStore() {
        // No Play Store package or referrer service is installed yet.
        assertEquals(Reply(null, "-1", "install referrer response 2"), engine.call("googleInstallReferrer"))

        val store = ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = store.packageName
            longVersionCode = 80837300
            applicationInfo = ApplicationInfo().apply { packageName = store.packageName }
        })
        shadowOf(app.packageManager).addServiceIfNotPresent(store)
        shadowOf(app.packageManager).addIntentFilterForService(store, IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"))
        // The bound service's c returns the bundle whose install_referrer value becomes the reply.
        shadowOf(app).setComponentNameAndServiceForBindService(store, object : IGetInstallReferrerService.Stub() {
            override fun c(request: Bundle) = Bundle().apply { putString("install_referrer", "utm_source=test") }
        })
        assertEquals(Reply("utm_source=test"), engine.call("googleInstallReferrer"))
    }

    @Test
    fun nationalityIsTheNetworkCountryElseTheLocale() {
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setNetworkCountryIso("fr")
        // Network country "fr" is answered in upper case.
        assertEquals(Reply("FR"), engine.call("nationality"))
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setNetworkCountryIso("")
        // With an empty network country the answer falls back to the locale's region: de-rAT gives
        // AT.
        RuntimeEnvironment.setQualifiers("de-rAT")
        assertEquals(Reply("AT"), engine.call("nationality"))
    }

    @Test
    fun shareSendsTextToOnePackage() {
        assertEquals("-1", engine.call("share", mapOf("content" to "hi"))!!.errorCode)
        // The reply is true, and the started intent carries the action, target package, text and
        // subject checked below.
        assertEquals(Reply(true), engine.call("share", mapOf("package" to "chat.app", "content" to "hi", "title" to "T")))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_SEND, "chat.app", "hi", "T"), listOf(intent.action, intent.`package`, intent.getStringExtra(Intent.EXTRA_TEXT), intent.getStringExtra(Intent.EXTRA_SUBJECT)))
    }

    @Test
    fun basicPhoneDataDescribesTheDevice() {
        Settings.Secure.putString(app.contentResolver, "advertising_id", "ad-1")
        Settings.Global.putString(app.contentResolver, Settings.Global.DEVICE_NAME, "My phone")
        ShadowBuild.setManufacturer("Big Co")
        ShadowBuild.setModel("X 1\n2")
        val data = engine.call("basicPhoneData")!!.value as Map<*, *>
        // The device name "My phone" becomes "My+phone"; manufacturer "Big Co" and model "X 1\n2"
        // join as "Big+Co_X 12", so the newline is dropped.
        assertEquals(listOf("ad-1", "My+phone", "Big+Co_X 12", "15"), listOf(data["adId"], data["dn"], data["deviceMode"], data["os"]))
        assertEquals(setOf("v", "bv", "dn", "deviceMode", "os", "ua", "adId"), data.keys)

        Settings.Secure.putString(app.contentResolver, "advertising_id", "00000000-0000-0000-0000-000000000000")
        // The é in the model is percent-encoded from its UTF-8 bytes as %C3%A9.
        ShadowBuild.setModel("X\u00e91")
        val zero = engine.call("basicPhoneData")!!.value as Map<*, *>
        assertEquals(listOf("", "Big+Co_X%C3%A91"), listOf(zero["adId"], zero["deviceMode"]))
    }

    @Test
    fun isPackageInstalledLooksThePackageUp() {
        assertEquals(Reply(false), engine.call("isPackageInstalled", mapOf("package" to "no.such.app")))
        assertEquals("-1", engine.call("isPackageInstalled")!!.errorCode)
    }

    @Test
    fun getAppPushInfoAnswersTheMessageOnce() {
        assertEquals(Reply("hello"), engine.call("getAppPushInfo"))
        // The message is answered only once; later calls get "".
        assertEquals(Reply(""), engine.call("getAppPushInfo"))

        val noActivity = Engine().apply { attach(null) }
        // Without an attached activity there is no intent to read, so the call answers "-1".
        assertEquals("-1", noActivity.call("getAppPushInfo")!!.errorCode)
    }
}
