/*
 * Hosts the web app in a full-screen WebView and connects its pages to native features: push
 * tokens, image saving, file picking, downloads and deep links. onCreate configures the WebView,
 * registers the "Android" JavaScript bridge and the page and chrome clients, stores the messaging
 * token in preferences, then loads either the home URL or a notification deep link. onNewIntent
 * repeats the deep-link and read-receipt handling for later notifications. After every page load,
 * the injected script hands localStorage userInfo to the bridge, whose onUserInfo calls
 * bindFcmToken to post the user id and token. fileChooserCallback links onShowFileChooser to
 * onActivityResult, and backButton visibility follows whether navigation is on appHost.
 */
package com.torrinor.app

import android.Manifest
import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.os.Environment
import android.util.Base64
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import app.noot.webtest.R

import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.torrinor.app.bean.UserInfoBean

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import channel.ChannelInfo

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import com.ihsanbal.logging.Level
import com.ihsanbal.logging.LoggingInterceptor

import util.DownloadResolver
import util.JsBridge
import util.PreferenceStore

class FullscreenActivity : AppCompatActivity() {
    /**
     * Holds the WebView's pending file-input callback between onShowFileChooser and
     * onActivityResult. It must be answered exactly once and then cleared, or the page cannot open
     * another chooser.
     */
    var fileChooserCallback: ValueCallback<Array<Uri>>? = null
    private var initialized = false
    private lateinit var myWebView: WebView
    private var backButton: View? = null
    private val active = true
    private val startDelay: Int = 3000
    private val retryDelay: Int = 2000
    private val fileChooserRequestCode = 100
    private val shortDelay = 300
    /**
     * Home URL built in onCreate with channel id and version query; deep links fall back to it,
     * and the back button reloads it.
     */
    private var currentUrl: String = ""

    private val appUrl: String = "https://app.sample.example"
    private val apiUrl: String = "https://api.sample.example"
    /**
     * Compared exactly against parsed URL hosts for bridge access, deep-link acceptance and
     * back-button visibility, so any other host, subdomains included, counts as off-site.
     */
    private val appHost: String = "app.sample.example"
    private val appVersion: String = "1.5.1"
    private val fetchTokenUrl: String = "$apiUrl/innovation/fcm/fetchtoken"
    private val fetchMsgReadStatusUrl: String = "$apiUrl/innovation/fcm/fetchmsgreadstatus"

    private val logTag: String = FullscreenActivity::class.java.simpleName

    /**
     * Posts the user id with the stored messaging token so the server can address pushes to this
     * user. It is reached from the bridge's onUserInfo after a page load.
     */
    private fun bindFcmToken(userId: String) {
        Log.d(logTag, "bindFcmToken: $userId")
        // The token is written asynchronously by the messaging listener in onCreate; if no token
        // has been stored yet, the binding is silently skipped until a later page load.
        val token = PreferenceStore().getToken(this) ?: return
        val client = OkHttpClient()
            .newBuilder()
            .addInterceptor(LoggingInterceptor.Builder()
                .setLevel(Level.BASIC)
                .log(Log.INFO)
                .request("request")
                .response("response").build())
            .build()

        val body = FormBody.Builder()
            .add("UserId", userId)
            .add("Token", token)
            .build()

        val request = Request.Builder()
            .url(fetchTokenUrl)
            .post(body)
            .build()
        // OkHttp runs these callbacks on a background thread, so UI-bound work is posted with
        // runOnUiThread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.d(logTag, "onFailure: ${e.message}")
            }
            @SuppressLint("SetTextI18n")
            override fun onResponse(call: Call, response: Response) {
                // onResponse fires for every HTTP status, including errors, so the user id below
                // is saved whenever the server answered at all.
                val responseText = response.body?.string()
                runOnUiThread {
                    Log.d(logTag, "onResponse: $responseText")
                    PreferenceStore().putString(this@FullscreenActivity, "userId", userId)
                }
            }
        })
    }

    private fun appPageUrl(deeplink: String): String? {
        val url = "$appUrl$deeplink"
        val uri = Uri.parse(url)
        return if (uri.scheme == "https" && uri.host == appHost) url else null
    }

    /**
     * The file name is the current time in milliseconds, so each save creates a new PNG in the
     * public Downloads folder.
     */
    private fun saveImage(data: String) {
        // base64字符串
        val saveDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + "/" + System.currentTimeMillis() + ".png")
        writeBase64ToFile(data, saveDir)
    }

    /**
     * Reports a notification message as read. With no stored token it returns without a request,
     * so receipts from before token registration are lost.
     */
    private fun markMessageRead(messageId: String) {
        val token = PreferenceStore().getToken(this)
        if (token.isNullOrEmpty()) {
            return
        }

        Log.d(logTag, "fetchMsgReadStatus: $messageId")
        val client = OkHttpClient()
            .newBuilder()
            .addInterceptor(
                LoggingInterceptor.Builder()
                    .setLevel(Level.BASIC)
                    .log(Log.INFO)
                    .request("request")
                    .response("response").build()
            )
            .build()

        val body = FormBody.Builder()
            .add("MessageId", messageId)
            .add("Token", token)
            .add("IsRead", "true")
            .build()

        val request = Request.Builder()
            .url(fetchMsgReadStatusUrl)
            .post(body)
            .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.d(logTag, "onFailure: ${e.message}")
            }

            @SuppressLint("SetTextI18n")
            override fun onResponse(call: Call, response: Response) {
                // the response is not used
                response.close()
            }
        })
    }

    /*********************************************************************
     * 解码base64转图片
     *
     * @param base64Data base64字符串
     */
    private fun writeBase64ToFile(base64Data: String, file: File) {
        try {
            // base64图片编码形式  例如：data:image/png;base64,iVBORw...
            val realBase64 = base64Data.replace("data:image/png;base64,".toRegex(), "")
            // Only the PNG data-URL prefix is removed above. Any other prefix leaves non-Base64
            // characters, so decode throws and the catch shows the failure toast.
            val bytes = Base64.decode(realBase64, Base64.DEFAULT) // 解码
            // append=false truncates any existing file at that path before writing.
            FileOutputStream(file, false).use { imageStream ->
                imageStream.write(bytes)
                imageStream.flush()
            }
            Toast.makeText(this, "save to " + file.absolutePath, Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "save failed: " + e.message, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Hands an APK link to the system DownloadManager and registers a receiver that toasts once
     * this download's id completes.
     */
    private fun startDownload(url: String) {
        val fileName = url.substring(url.lastIndexOf(File.separatorChar))
        val manager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val request = DownloadManager.Request(Uri.parse(url)).apply{
            setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            setTitle("Download")
            setDescription("Click to open")
            setVisibleInDownloadsUi(true)
            allowScanningByMediaScanner()
            // The APK MIME type is fixed because the only caller passes URLs containing "apk".
            setMimeType("application/vnd.android.package-archive")
        }
        val downloadId = manager.enqueue(request)

        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        // A new receiver instance is registered for each download, bound to that download's id.
        registerReceiver(DownloadCompleteReceiver(downloadId, this), filter)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Request code 400 shows the toast whatever resultCode says, including cancellation.
        if (requestCode == 400) {
            Toast.makeText(this, "Sharing success", Toast.LENGTH_SHORT).show()
        }

        if (requestCode == fileChooserRequestCode) {
            if (fileChooserCallback == null) {
                return
            }
            // parseResult turns a cancelled or empty result into null, which tells the page that
            // no file was picked.
            fileChooserCallback!!.onReceiveValue(
                WebChromeClient.FileChooserParams.parseResult(
                    resultCode,
                    data
                )
            )
            // Clearing the field lets onShowFileChooser tell a fresh request from one still
            // awaiting an answer.
            fileChooserCallback = null
        }
    }

    @SuppressLint("ClickableViewAccessibility", "QueryPermissionsNeeded")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // set our view
        setContentView(R.layout.activity_fullscreen)

        // if we havn't got permission for this, request it
        val permissionCheck = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The permission result is requested with code 1; loading continues without waiting
            // for the user's answer.
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
        }

        initialized = true

        currentUrl = "$appUrl?cid=${ChannelInfo.getChannelId(this@FullscreenActivity)}&v=${appVersion}"

        myWebView = findViewById(R.id.webview)

        // setup webview
        myWebView.settings.javaScriptEnabled = true
        myWebView.settings.domStorageEnabled = true
        myWebView.settings.javaScriptCanOpenWindowsAutomatically = true
        myWebView.settings.mediaPlaybackRequiresUserGesture = false

        // The application cache is capped at 8 MB and stored in the app's cache directory set
        // below.
        myWebView.settings.setAppCacheMaxSize((8 * 1024 * 1024).toLong()); //缓存最多可以有8M
        myWebView.settings.allowFileAccess = true;
        myWebView.settings.setAppCacheEnabled(true);
        val cacheDirPath = application.cacheDir.absolutePath
        //设置  Application Caches 缓存目录
        myWebView.settings.setAppCachePath(cacheDirPath);
        myWebView.settings.databaseEnabled = true

        myWebView.settings.useWideViewPort = true //将图片调整到适合webView的大小
        myWebView.settings.loadWithOverviewMode = true //缩放至屏幕的大小
        myWebView.settings.pluginState = WebSettings.PluginState.ON

        val cookieManager = CookieManager.getInstance()
        // Third-party cookies are accepted so embedded content from other hosts can keep sessions
        // inside this WebView.
        cookieManager.setAcceptThirdPartyCookies(myWebView, true)

        val h5APICaller = JsBridge(this)
        // other sites load in this WebView too: only the app's own pages may use the bridge
        h5APICaller.setListener(object : JsBridge.Listener{
            override fun onImageData(data: String?) {
                // Both the payload and the host of the currently shown page are checked before
                // anything is written to storage.
                if (data != null && Uri.parse(myWebView.url).host == appHost) {
                    saveImage(data)
                }

            }

            override fun onUserInfo(userInfo: String?) {
                if (Uri.parse(myWebView.url).host != appHost) return
                // Gson returns null for a null string, which the null check below handles.
                val user = Gson().fromJson(userInfo, UserInfoBean::class.java)
                if (user != null) {
                    val userId = user.UserId
                    if (userId != null) {
                        bindFcmToken(userId)
                    }
                }
            }
        })
        myWebView.addJavascriptInterface(h5APICaller, "Android")

        //监听下载功能，当用户点击下载链接的时候，会回调这个监听
        myWebView.setDownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
            Log.d(
                logTag,
                "setDownloadListener: $url"
            )
            // Routing order: a browser chooser if any app handles the URL, else DownloadManager
            // for URLs containing "apk", else DownloadResolver.
            val intent = Intent(Intent.ACTION_VIEW)
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            intent.data = Uri.parse(url)

            if (intent.resolveActivity(packageManager) != null) {
                startActivity(Intent.createChooser(intent, "请选择浏览器"))
            } else {
                // The match is case-insensitive and anywhere in the URL, query included, not only
                // the file extension.
                if (url.lowercase().contains("apk")) {
                    startDownload(url)
                } else {
                    val res = DownloadResolver.resolve(url)
                    // A result starting with "javascript" is run in the page; any other result is
                    // treated as a local file path, announced to the media scanner and shown in a
                    // toast.
                    if (!res.startsWith("javascript")) {
                        val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                        val uri = Uri.fromFile(File(res))
                        intent.data = uri
                        sendBroadcast(intent)
                        Toast.makeText(this, res, Toast.LENGTH_SHORT).show()
                    } else {
                        myWebView.loadUrl(res)
                    }
                }
                // This log runs after every non-browser branch, not only on failure.
                Log.d(logTag, "setDownloadListener: 没有浏览器")
            }
        }

        // hide back button
        backButton?.visibility = View.GONE
        myWebView.webViewClient = object : WebViewClient() {

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Runs on every finished page, off-site ones included; onUserInfo drops calls
                // whose current page is not on appHost.
                view?.loadUrl("javascript:(function(){" +
                        "var localStorage = window.localStorage; window.Android.getUserInfo(localStorage.getItem('userInfo')" +
                        ")" +
                        "})()")
            }

            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                // Cancelling makes the WebView abort the load rather than show the page over a
                // failed certificate check.
                handler?.cancel()
                Log.d("ssl_error", "${error}")
            }

            // Returning false lets the WebView load the URL itself; returning true means the app
            // handled it or dropped it.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                System.out.print(url)
                // do url special case
                if (Uri.parse(url).host == appHost) {
                    backButton?.visibility = View.GONE
                    return false
                }
                // going off our domain - show the back button and hand other schemes to apps
                else {
                    // Any off-host navigation shows the back button so the user can return to the
                    // app's home page.
                    backButton?.visibility = View.VISIBLE
                    // web and websocket urls stay in the WebView
                    if (url!!.startsWith("http:") || url.startsWith("https:") || url.startsWith("ws:") || url.startsWith("wss:")) {
                        return false
                    }

                    // else, try to start an app that's going to know what to do with the url
                    try {
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = Uri.parse(url)
                        this@FullscreenActivity.startActivity(intent)
                        return true
                    } catch (e: Exception) {
                        val data = "deeplink error： $url"
                        System.out.print(data)
                    }

                    // Returning true even when no app could open the link keeps the WebView from
                    // trying to load a scheme it cannot show.
                    return true
                }
            }
        }

        myWebView.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(message: String, lineNumber: Int, sourceID: String) {
                Log.w(sourceID, message)
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // A still-pending callback is answered with null first, since the WebView expects
                // one answer per request.
                if (fileChooserCallback != null) {
                    fileChooserCallback!!.onReceiveValue(null)
                    fileChooserCallback = null
                }

                fileChooserCallback = filePathCallback
                // createIntent builds the picker intent from the page's accept types and
                // multiple-selection flag.
                val intent = fileChooserParams!!.createIntent()
                try {
                    startActivityForResult(intent, fileChooserRequestCode)
                } catch (e: ActivityNotFoundException) {
                    // No app can pick files, so the callback is dropped and false tells the
                    // WebView the chooser was not shown.
                    fileChooserCallback = null
                    return false
                }

                return true
            }
        }

        backButton = findViewById(R.id.backButton)
        backButton?.visibility = View.GONE
        backButton?.setOnClickListener {
            // Reloads the home URL with its query rather than stepping back through history.
            myWebView.loadUrl(currentUrl)
            backButton?.visibility = View.GONE
        }

        // A missing or outdated Play services install is only logged; startup continues either
        // way.
        if (!GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this).isSuccessful) { //检查是否谷歌服务框架的正常
            Log.i(logTag, "onCreate: ${getString(R.string.google_play_service_unavailable)}")
        }

        // Get token
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.i(logTag, "onCreate: ${getString(R.string.fcm_registration_token_failed)}\n" + "${task.exception}")
                return@addOnCompleteListener
            }

            // Get new FCM registration token
            val token = task.result
            Log.i(logTag, "onCreate: ${getString(R.string.fcm_registration_token_successful)}")
            // The token is written only when it differs from the stored one, so an unchanged token
            // causes no write.
            if (PreferenceStore().getToken(this@FullscreenActivity) != token) {
                PreferenceStore().putString(this@FullscreenActivity, "token", token)
            }
        }

        // Defaults to the home URL, so launches without a usable GotoPage extra open the home
        // page.
        var deepLinkUrl = currentUrl
        if (intent != null) {
            Log.d(logTag, "onCreate-extras: ${intent?.extras?.getString("IsRead")}")
            Log.d(logTag, "onCreate-extras: ${intent?.extras?.getString("GotoPage")}")
            val isReadStr = intent?.getStringExtra("IsRead")
            // The extra is compared as the exact string "false"; a missing extra or any other
            // value sends no read receipt.
            if (isReadStr == "false") {
                val messageId = intent?.getStringExtra("google.message_id") ?: ""
                val messageId2 = "${intent?.getStringExtra("message_id")}"
                // Prefers the messaging library's "google.message_id" extra and falls back to
                // "message_id" when that is absent or empty.
                markMessageRead(if (messageId == "") messageId2 else messageId)
            }

            val deeplink: String? = intent?.getStringExtra("GotoPage")
            if (!deeplink.isNullOrEmpty()) {
                Log.d(logTag, "onCreate: $deeplink")
                // Links that fail the appHost check fall back to the home URL rather than loading
                // elsewhere.
                deepLinkUrl = appPageUrl(deeplink) ?: currentUrl
            }
        }

        // Load the URL
        myWebView.loadUrl(deepLinkUrl)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        val webView: WebView = findViewById<WebView>(R.id.webview)
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            // The previous entry is read before goBack changes the index. Example: with history
            // [home, other site] at index 1, backUrl is home, so the back button is hidden.
            val backUrl = webView.copyBackForwardList().run { getItemAtIndex(currentIndex - 1) }.url
            webView.goBack()
            if (Uri.parse(backUrl).host == appHost) backButton?.visibility = View.GONE
            return true
        } else {
            return super.onKeyDown(keyCode, event)
        }
    }

    override fun onNewIntent(intent: Intent?) {
        // setIntent makes later getIntent calls return this notification's intent instead of the
        // launch intent.
        setIntent(intent)
        super.onNewIntent(intent)
        if (intent != null) {
            val isReadStr = intent.getStringExtra("IsRead")
            if (isReadStr == "false") {
                val messageId = intent.getStringExtra("google.message_id") ?: ""
                val messageId2 = "${intent.getStringExtra("message_id")}"
                markMessageRead(if (messageId == "") messageId2 else messageId)
            }

            val deeplink: String? = intent.getStringExtra("GotoPage")
            // Unlike onCreate, every new intent reloads the WebView, going to home when no valid
            // GotoPage is given.
            var deepLinkUrl = currentUrl
            if (!deeplink.isNullOrEmpty()) {
                Log.d(logTag, "onCreate: $deeplink")
                deepLinkUrl = appPageUrl(deeplink) ?: currentUrl
            }
            myWebView.loadUrl(deepLinkUrl)
        } else {
            Log.d(logTag, "onNewIntent: intent为null")
        }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
    }
}
