/*
 * Bridges a Flutter method channel to Android services: Facebook SDK setup and event logging,
 * device and app details, sharing, store and home-screen launches, package checks, push-message
 * reading and file uploads. Engine attach creates the channel and keeps the application context.
 * Activity attach and detach keep an optional activity, which only the push-message call reads.
 * onMethodCall dispatches by method name and replies in one of three ways: directly, from a
 * background thread that posts back to the main looper, or later through an UploadCallback. State
 * shared across calls: Facebook setup runs once, the push message is returned once, and
 * "createFileUploadInstance" must run before "fileUpload".
 */
package app.plugin.facebook

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Log
import android.webkit.WebSettings

import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.google.android.gms.ads.identifier.AdvertisingIdClient

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import java.io.UnsupportedEncodingException
import java.math.BigDecimal
import java.net.URLEncoder
import java.util.Currency
import java.util.HashMap
import java.util.Locale

import kotlin.concurrent.thread

class FacebookPlugin : FlutterPlugin, ActivityAware, MethodCallHandler {

    /**
     * Assigned in onAttachedToEngine; because it is lateinit, any use before that throws.
     */
    private lateinit var channel: MethodChannel
    /**
     * Always the application context, which is why the casts to Application in logActivateApp and
     * initFacebook hold.
     */
    private lateinit var context: Context

    /**
     * Null between a detach and the next attach; getAppPushInfo replies with an error while it is
     * null.
     */
    private var activity: Activity? = null

    /**
     * Null until "createFileUploadInstance". A "fileUpload" before that fails on the !! operator:
     * a failure in applyOption goes to the outer catch and replies "-19", while a failure at
     * upload replies "-1".
     */
    private var uploader: FileUploader? = null

    /**
     * 处理Facebook的开启
     */
    private var facebookInitialized = false

    /**
     * 推送消息是否已返回
     */
    private var pushHandled = false

    /**
     * Failures are only logged, so initFacebook finishes even if this event cannot be sent.
     */
    private fun logActivateApp() {
        try {
            AppEventsLogger.newLogger(context as Application).logEvent("fb_mobile_activate_app")
        } catch (e: Exception) {
            Log.e("[Fb]", "fb启动" + e.message)
        }
    }


    /**
     * A positive money value is logged as a USD purchase, with the amount also stored as text
     * under fb_num_items. For example, 4.99 gives logPurchase(4.99, USD, fb_num_items="4.99"). A
     * null, zero or negative value logs a plain event named by name. All errors are swallowed, so
     * the channel caller still gets success.
     */
    private fun logPurchaseEvent(name: String, money: Double?) {
        try {
            if (name.isEmpty()) {
                return
            }
            val parameters = Bundle()
            val logger = AppEventsLogger.newLogger(context)
            if (money != null && money > 0.0) {
                parameters.putString("fb_num_items", "$money")
                logger.logPurchase(BigDecimal(money), Currency.getInstance("USD"), parameters)
            } else {
                logger.logEvent(name)
            }
        } catch (exception: Throwable) {
            exception.printStackTrace()
            Log.e("fbReporting", "" + exception.message)
        }
    }


    /**
     * AdvertisingIdClient blocks and must not run on the main thread, so this is only called from
     * the basicPhoneData worker thread. Any failure or a null id yields "".
     */
    private fun getAdvertisingId(): String {
        try {
            var advertisingIdInfo: AdvertisingIdClient.Info = AdvertisingIdClient.getAdvertisingIdInfo(
                context
            )
            return advertisingIdInfo.getId() ?: ""
        } catch (e: Exception) {
            Log.e("[广告ID]", "" + e.message)
            e.printStackTrace()
        }
        return ""
    }


    /**
     * From API 28 the long version code, which includes the major part, is used; older releases
     * widen the int versionCode.
     */
    private fun getVersionCode(packageInfo: PackageInfo): Long {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return packageInfo.longVersionCode
        }
        return packageInfo.versionCode.toLong()
    }


    /**
     * Joins the URL-encoded manufacturer and the model, passed through encodeUserAgent, with an
     * underscore. For example, "Google" and "Pixel 7" give "Google_Pixel 7": the model is all
     * printable ASCII, so its space is kept. An empty model or manufacturer gives "".
     */
    private fun getDeviceModel(): String {
        val model = Build.MODEL
        if (model.length > 0) {
            var manufacturer = Build.MANUFACTURER
            if (manufacturer.length > 0) {
                manufacturer = URLEncoder.encode(manufacturer, "utf-8")
                return manufacturer + "_" + encodeUserAgent(model)
            }
        }
        return ""
    }


    /**
     * A null intent, missing extras or a missing "message" key all give "", so the caller never
     * receives null.
     */
    private fun getPushMessage(intent: Intent?): String {
        val extras = intent?.extras
        if (extras != null) {
            if (extras.getString("message")==null){
                return ""
            }else{
                return extras.getString("message").toString()
            }
        }
        return ""
    }


    /**
     * From API 24 the configuration holds a locale list and the first entry is used; older
     * releases expose a single locale.
     */
    private fun getLocale(context: Context): Locale {
        val locale: Locale
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = context.resources.configuration.locales.get(0)
        } else {
            locale = context.resources.configuration.locale
        }
        return locale
    }

    /**
     * Prefers the network country ISO, upper-cased (for example, "us" becomes "US"). Falls back to
     * the locale country when there is no telephony service or the ISO is empty, and that country
     * may itself be empty. Any exception gives "".
     */
    private fun getCountryCode(): String {
        try {
            val telephonyManager: TelephonyManager? =
                context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager

            if (telephonyManager != null) {
                val networkCountryIso: String? = telephonyManager.networkCountryIso
                if (networkCountryIso != null && networkCountryIso.length != 0) {
                    return networkCountryIso.uppercase(Locale.ROOT)
                } else {
                    val locale = getLocale(context)
                    return locale.country
                }
            } else {
                val locale = getLocale(context)
                return locale.country
            }
        } catch (exception: Exception) {
            return ""
        }
    }


    /**
     * Looks up this app's own package with no flags. API 33 and later use the PackageInfoFlags
     * overload.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    private fun getPackageInfo(context: Context): PackageInfo {
        val info: PackageInfo
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            info = context.packageManager.getPackageInfo(
                context.packageName, PackageManager.PackageInfoFlags.of(0L)

            )
        } else {
            info = context.packageManager.getPackageInfo(context.packageName, 0)
        }
        return info
    }


    /**
     * Below API 33 the flag is not passed and 0 is used. The only caller passes 0, so both
     * branches query the same data.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    private fun getPackageInfoWithFlag(context: Context, packageName: String, flag: Int): PackageInfo {
        val info: PackageInfo
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            info = context.packageManager.getPackageInfo(
                packageName, PackageManager.PackageInfoFlags.of(flag.toLong())

            )
        } else {
            info = context.packageManager.getPackageInfo(packageName, 0)
        }
        return info
    }

    /**
     * The default WebView user agent; "" if the lookup throws.
     */
    private fun getUserAgent(): String {
        var webUserAgent = ""
        try {
            webUserAgent = WebSettings.getDefaultUserAgent(context)
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
        return webUserAgent
    }

    /**
     * Device name from global settings, URL-encoded; for example, "My Phone" becomes "My+Phone".
     * Unset or empty gives "".
     */
    private fun getDeviceName(): String {
        var deviceName = ""
        val device =
            Settings.Global.getString(context.contentResolver, Settings.Global.DEVICE_NAME)
        if (device != null && device.length > 0) {
            deviceName = URLEncoder.encode(device, "utf-8")

        }
        return deviceName
    }


    /**
     * 含有非可见ASCII字符时整体URL编码，否则只去掉换行
     */
    private fun encodeUserAgent(userAgent: String): String {
        if (TextUtils.isEmpty(userAgent)) {
            return ""
        }
        var codeString = ""
        // Newlines are removed first, so a newline alone never triggers encoding.
        val newUserAgent = userAgent.replace("\n", "")
        for (i in 0 until newUserAgent.length) {
            var c: Char = newUserAgent[i]
            // Only codes 32 to 126 count as plain. The first character outside that range encodes
            // the whole string and returns it: "Pixel\n7" gives "Pixel7", while "Café" gives
            // "Caf%C3%A9".
            if (c.code > 31 && c.code < 127) continue
            try {
                codeString = URLEncoder.encode(newUserAgent, "UTF-8")
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }
            // If encoding threw, codeString is still "" and that is returned.
            return codeString
        }
        return newUserAgent
    }


    /**
     * True exactly when the package manager resolves the name; any other exception propagates to
     * the caller.
     */
    private fun isPackageInstalled(`package`: String): Boolean {
        try {
            getPackageInfoWithFlag(context, `package`, 0)
            return true
        } catch (notFound: PackageManager.NameNotFoundException) {
            return false
        }
    }


    /**
     * Sends plain text to the named package only. The subject is added only for a non-empty title
     * and the text only for a non-empty message. If no activity in that package accepts the
     * intent, startActivity throws and the "share" branch replies "-2".
     */
    private fun shareText(`package`: String, message: String, title: String?) {
        val share = Intent()
        share.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        share.setAction(Intent.ACTION_SEND)
        share.setType("text/plain")
        share.setPackage(`package`)
        if (title != null && title.length != 0) {
            share.putExtra(Intent.EXTRA_SUBJECT, title)
        }
        if (message.length > 0) {
            share.putExtra(Intent.EXTRA_TEXT, message)
        }
        share.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Each setFlags call replaces the earlier flags, so the intent is started with
        // FLAG_ACTIVITY_NEW_TASK alone, which a start from the application context requires.
        context.startActivity(share)
    }

    /**
     * Tries the market URI pinned to the Play Store app first. An empty package does nothing. On
     * any exception it opens the web page with whatever handler exists; if that also fails, the
     * exception reaches onMethodCall and the reply is "-19".
     */
    private fun openStore(playPackage: String) {
        try {
            if (playPackage.length > 0) {
                val uri = Uri.parse("market://details?id=$playPackage")
                val intent = Intent(Intent.ACTION_VIEW, uri)
                intent.setPackage("com.android.vending")
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            }
        } catch (activityNotFound: Exception) {
            activityNotFound.printStackTrace()

            val uri = Uri.parse("https://play.google.com/store/apps/details?id=$playPackage")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    /**
     * Kept only so getAppPushInfo can read the launching intent.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    /**
     * Registers this instance as the handler; all later calls arrive in onMethodCall.
     */
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "WIAS00yqpYCYCK5z")
        channel.setMethodCallHandler(this)
        context = binding.applicationContext
    }

    /**
     * A full detach is handled the same way as a configuration-change detach: the activity is
     * cleared.
     */
    override fun onDetachedFromActivity() {
        onDetachedFromActivityForConfigChanges()
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }


    /**
     * Only unregisters the handler; context and uploader stay set.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    /**
     * A null method or an unmatched name replies "-20". Branches that throw synchronously reach
     * the outer catches: NameNotFoundException maps to "-20" and anything else to "-19" with its
     * message.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        if (call.method == null) {
            result.error("-20", "not found method", null)
            return
        }
        try {
            when (call.method) {
                "createFacebookInstance" -> {
                    val applicationId = call.argument<String>("applicationId")
                    val clientToken = call.argument<String>("clientToken")
                    // Both credentials must be non-empty before the SDK is touched.
                    if (applicationId == null || applicationId.length == 0) {
                        result?.error("-1", "error applicationId", null)
                        return
                    }
                    if (clientToken == null || clientToken.length == 0) {
                        result?.error("-1", "error clientToken", null)
                        return
                    }
                    try {
                        // A repeated call skips setup inside initFacebook but still replies true.
                        initFacebook(applicationId, clientToken)
                        result.success(true)
                    } catch (exception: Exception) {
                        exception.printStackTrace()
                        Log.e("[FB]", exception.message ?: "")
                        result.error("-100", "Facebook初始化错误", null)
                    }
                }
                "createFileUploadInstance" -> {
                    val authUrl = call.argument<String>("authUrl")
                    val sk = call.argument<String>("sk")
                    val b = call.argument<String>("b")
                    // Each call replaces any earlier uploader. The optional "b" value is applied
                    // only when it is non-empty.
                    this.uploader = FileUploader(authUrl)
                    if (!(b == null || b.length == 0)) {
                        this.uploader!!.applyOption(b)
                    }
                    result?.success("")
                    return
                }
                "returnToTheDesktop" -> {
                    // Shows the launcher, which sends this app to the background without finishing
                    // it.
                    val intent = Intent()
                    intent.setAction(Intent.ACTION_MAIN)
                    intent.addCategory(Intent.CATEGORY_HOME)
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    this.context.startActivity(intent)
                    result.success("")
                }
                "viewUpdates" -> {
                    // Opens this app's own store listing.
                    val playPackage: String = this.context.packageName
                    this.openStore(playPackage)
                    result.success("")
                }
                "googleInstallReferrer" -> {
                    val referrerHelper = InstallReferrerHelper.getInstance()
                    // The reply is left to the helper, which receives the result object.
                    referrerHelper.fetchReferrer(result, context)
                }
                "nationality" -> {
                    result.success(getCountryCode())
                }
                "share" -> {
                    val `package` = call.argument<String>("package")
                    val content = call.argument<String>("content")
                    val title = call.argument<String>("title")
                    // package must be non-empty and content non-null (it may be empty); title is
                    // optional.
                    if (`package` == null || `package`.length == 0) {
                        result?.error("-1", "package没有", null)
                        return
                    }
                    if (content == null) {
                        result?.error("-1", "content没有", null)
                        return
                    }
                    try {
                        this.shareText(`package`, content, title)
                        result.success(true)
                    } catch (exception: Throwable) {
                        exception.printStackTrace()
                        Log.e("[share]", exception.message ?: "")
                        result.error("-2", exception.message ?: "", null)
                    }
                }
                "basicPhoneData" -> {
                    fun deliverSuccess(callbackResult: MethodChannel.Result, resultingMap: HashMap<String, String>) {
                        callbackResult.success(resultingMap)
                    }

                    fun deliverError(callbackResult: MethodChannel.Result) {
                        callbackResult.error("基本信息返回错误", "", null)
                    }

                    // Runs off the main thread because the advertising id lookup blocks. The reply
                    // is then posted back to the main looper.
                    thread {
                        try {
                            var packageInfo: PackageInfo = getPackageInfo(context)
                            var valueData = HashMap<String, String>()
                            var adId: String = getAdvertisingId()
                            valueData["v"] = packageInfo.versionName

                            // The version code as decimal text, for example "42".
                            valueData["bv"] = getVersionCode(packageInfo).toString()
                            valueData["dn"] = getDeviceName()
                            valueData["deviceMode"] = getDeviceModel()
                            valueData["os"] = Build.VERSION.RELEASE ?: ""
                            // The whole user agent is URL-encoded, so spaces become "+" and
                            // slashes become "%2F".
                            valueData["ua"] = URLEncoder.encode(
                                (getUserAgent()),
                                "utf-8"
                            )

                            valueData["adId"] = if (adId == "00000000-0000-0000-0000-000000000000") "" else adId

                            // Channel replies must be sent on the main thread, hence the hop back
                            // through the main looper, which needs no activity.
                            Handler(context.mainLooper).post {
                                deliverSuccess(result, valueData)
                            }

                        } catch (exception: Throwable) {
                            // Any failure discards the partly filled map and replies with a single
                            // error, also on the main looper.
                            Handler(context.mainLooper).post {
                                deliverError(result)
                            }
                        }
                    }
                }

                "isPackageInstalled" -> {
                    try {
                        // A missing or empty package is an error; a lookup exception replies false
                        // rather than an error.
                        var `package` = call.argument<String>("package")
                        if (`package` == null || `package`.length == 0) {
                            result?.error("-1", "package没有", null)
                            return
                        }
                        result?.success(this.isPackageInstalled(`package`!!))
                    } catch (exception: Throwable) {
                        exception.printStackTrace()
                        Log.e("[pkg]", exception.message ?: "")
                        result.success(false)
                    }
                }
                "fbEventReporting" -> {
                    // name is required and money is optional. The reply is always success because
                    // logPurchaseEvent swallows its own errors.
                    val name = call.argument<String>("name")
                    val money = call.argument<Double>("money")
                    if (name == null || name.length == 0) {
                        result?.error("-1", "error name", null)
                        return
                    }
                    logPurchaseEvent(name, money)
                    result?.success("")
                }
                "fileUpload" -> {
                    val localPath = call.argument<String>("localPath")
                    val path = call.argument<String>("path")
                    val b = call.argument<String>("b")
                    // A non-empty "b" is applied to the existing uploader before this upload.
                    if (!(b == null || b.length == 0)) {
                        uploader!!.applyOption(b)
                    }
                    try {
                        // localPath and path are passed on as received, including null.
                        // UploadCallback replies later, once the upload finishes.
                        uploader!!.upload(localPath, path, context, UploadCallback(result, path))
                    } catch (exception: Throwable) {
                        Log.e("FileUpload", "上传报错")
                        exception.printStackTrace()
                        result.error("-1", exception.message, null)
                    }
                }
                "getAppPushInfo" -> {
                    // 防止多次触发
                    if (pushHandled) {
                        // Every call after the first success replies "" instead of re-reading the
                        // same intent.
                        result.success("")
                        return
                    }
                    try {
                        if (activity == null) {
                            result.error("-1", "attachActivity没有", null)
                            return
                        }
                        result.success(getPushMessage(activity!!.intent))
                        // Set only after a successful reply, so a call made while no activity is
                        // attached can be retried.
                        pushHandled = true
                    } catch (exception: Throwable) {
                        result.error("-1", exception.message, null)
                    }
                }
                else -> result.error("-20", "not found method", null)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            result.error("-20", "not found method", null)
        } catch (e: Throwable) {
            e.printStackTrace()
            result.error("-19", e.message ?: "", null)
        }
    }

    /**
     * 初始化Facebook，只会执行一次
     */
    private fun initFacebook(applicationId: String, clientToken: String) {
        // Guards setup so the SDK is configured once per plugin instance.
        if (!facebookInitialized) {
            FacebookSdk.setApplicationId(applicationId)
            FacebookSdk.setClientToken(clientToken)
            FacebookSdk.setAdvertiserIDCollectionEnabled(true)
            FacebookSdk.setAutoLogAppEventsEnabled(true)
            FacebookSdk.setAutoInitEnabled(true)
            FacebookSdk.fullyInitialize()
            // Set before activateApp. If fullyInitialize throws, a later call retries; if
            // activateApp throws, the SDK counts as set up and the caller gets "-100".
            facebookInitialized = true
            AppEventsLogger.activateApp(context as Application)
            logActivateApp()
        }
    }

    /**
     * Reattachment stores the new activity exactly as the first attach does.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }
}
