/*
 * Drives a freshly launched FullscreenActivity through what a page hands it: saved images,
 * downloads, links, the back key and button, SSL errors and file uploads. Each test calls the
 * WebView's clients and the JsBridge directly, as the WebView would. Work the app posts to the
 * main looper runs only on idleMain(), so toasts and broadcasts are checked after it.
 */
package com.torrinor.app

import android.app.Activity
import android.app.DownloadManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Environment
import android.util.Base64
import android.view.KeyEvent
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebViewFactory
import android.webkit.WebViewFactoryProvider
import app.noot.webtest.R
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class PageJobsTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val home = "https://app.sample.example?cid=official&v=1.5.1"

    /**
     * Fires the download listener as the page would; the user agent, empty disposition and type,
     * and length 0 are fixed, so only the URL steers the app.
     */
    private fun FullscreenActivity.download(url: String) =
        shadowWebView.downloadListener.onDownloadStart(url, "Mozilla/5.0", "", "", 0)

    private fun savedFile(toast: String) = File(toast.removePrefix("save to "))

    @Test
    fun pageSavesAPngImageIntoDownloads() {
        // Any bytes do: the file must come back byte for byte.
        val png = byteArrayOf(-119, 80, 78, 71, 1, 2)
        launch().get().bridge.saveImage("data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP))
        idleMain()
        val toast = ShadowToast.getTextOfLatestToast()
        // The name follows DownloadResolver: the header gives "image/png", hence png, and the
        // current milliseconds form the name.
        assertTrue(toast.matches(Regex("save to .*/Download/\\d+\\.png")))
        assertArrayEquals(png, savedFile(toast).readBytes())
    }

    @Test
    fun downloadGoesToABrowserWhenOneTakesIt() {
        val browser = ComponentName("org.example.browser", "org.example.browser.Main")
        // Registers an activity that takes https VIEW intents, so the app's search for a browser
        // finds one.
        shadowOf(app.packageManager).addActivityIfNotPresent(browser)
        shadowOf(app.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_BROWSABLE)
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("https")
        })
        val activity = launch().get()
        activity.download("https://files.example/report.pdf")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("请选择浏览器", chooser.getStringExtra(Intent.EXTRA_TITLE))
        assertEquals(Uri.parse("https://files.example/report.pdf"), (chooser.getParcelableExtra(Intent.EXTRA_INTENT) as Intent?)!!.data)
    }

    @Test
    fun apkDownloadIsQueuedAndItsCompletionToasted() {
        val activity = launch().get()
        // With no browser registered, an .apk URL is queued with DownloadManager, to the public
        // Download folder under the URL's last segment.
        activity.download("https://files.example/app-2.apk")
        val manager = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        // The shadow numbers requests from 0, which is the id the matching completion below
        // carries.
        val request = shadowOf(manager.getRequest(0))
        assertEquals(Uri.parse("https://files.example/app-2.apk"), request.uri)
        assertEquals(File(Environment.getExternalStoragePublicDirectory("Download"), "app-2.apk"), File(request.destination.path!!))

        // a completion of another download shows nothing
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 99L))
        idleMain()
        // The app checks the broadcast's id against the one it queued, so id 99 shows nothing.
        assertNull(ShadowToast.getTextOfLatestToast())
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L))
        idleMain()
        assertEquals("download complete!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun dataAndBlobDownloadsWithoutABrowser() {
        val activity = launch().get()
        // Here the toast is the bare path DownloadResolver returns, with no "save to" prefix.
        activity.download("data:text/plain;base64," + Base64.encodeToString("hello".toByteArray(), Base64.NO_WRAP))
        val path = ShadowToast.getTextOfLatestToast()
        assertEquals("hello", File(path).readText())
        // The last broadcast asks the media scanner to index the written file.
        val scan = shadowOf(app as android.app.Application).broadcastIntents.last()
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.action)
        assertEquals(Uri.fromFile(File(path)), scan.data)

        // A blob: URL lives only in the page, so the app loads DownloadResolver's javascript: URL,
        // with the blob URL quoted inside.
        activity.download("blob:https://app.sample.example/5f1c")
        val script = activity.shadowWebView.lastLoadedUrl
        assertTrue(script.startsWith("javascript:") && "'blob:https://app.sample.example/5f1c'" in script)
        // The script returns the blob as a data URL through saveImage, the path the first test
        // covers.
        assertTrue(script.contains("window.Android.saveImage(r.result)"))
    }

    @Test
    fun linksStayInTheAppOrGoToOtherApps() {
        val activity = launch().get()
        val client = activity.shadowWebView.webViewClient
        val backButton = activity.findViewById<View>(R.id.backButton)
        // the user came from the app's page through another site
        listOf(home, "https://other.example/help", "https://other.example/faq").forEach(activity.shadowWebView::pushEntryToHistory)
        // false lets the WebView load the link itself; a link on the app's host keeps the back
        // button hidden.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "https://app.sample.example/shop"))
        assertEquals(View.GONE, backButton.visibility)
        // A link to another host also loads in the WebView, but shows the back button.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "https://other.example/help"))
        assertEquals(View.VISIBLE, backButton.visibility)
        // a link for another app opens it, and the page stays
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "tel:5550100"))
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to Uri.parse("tel:5550100"), view.action to view.data)
        assertEquals(0, activity.shadowWebView.goBackInvocations)

        // The button loads the home URL directly rather than by goBack, as the count of 2 after
        // the two back keys shows.
        backButton.performClick()
        assertEquals(home, activity.shadowWebView.lastLoadedUrl)
        assertEquals(View.GONE, backButton.visibility)

        // back through the other site keeps the back button until the app's page is reached
        client.shouldOverrideUrlLoading(activity.webView, "https://other.example/faq")
        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        // The back key is consumed while the WebView goes back; the button stays shown while the
        // page is still on the other host.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back))
        assertEquals(View.VISIBLE, backButton.visibility)
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back))
        assertEquals(View.GONE, backButton.visibility)
        assertEquals(2, activity.shadowWebView.goBackInvocations)

        // The error passed is null, so the app's answer cannot depend on its details.
        val handler = Shadow.newInstanceOf(SslErrorHandler::class.java)
        client.onReceivedSslError(activity.webView, handler, null)
        assertTrue(shadowOf(handler).wasCancelCalled())

        // a scheme nothing handles: the link is consumed and the WebView stays
        shadowOf(activity.application).checkActivities(true)
        // checkActivities(true) makes startActivity throw when nothing resolves; the app still
        // consumes the link without going back.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "unknownapp://open"))
        assertEquals(2, activity.shadowWebView.goBackInvocations)
    }

    /**
     * Records every answer, so both a null one and a file list can be checked, as well as how many
     * came.
     */
    private class Chosen : ValueCallback<Array<Uri>> {
        val values = mutableListOf<Array<Uri>?>()
        override fun onReceiveValue(value: Array<Uri>?) { values += value }
    }

    private val fileInput = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
    }

    @Test
    fun fileUploadHandsTheChosenFilesToThePage() {
        val activity = launch().get()
        val chrome = activity.shadowWebView.webChromeClient
        val first = Chosen()
        assertTrue(chrome.onShowFileChooser(activity.webView, first, fileInput))

        // a second request while one is pending answers the first with null
        val second = Chosen()
        assertTrue(chrome.onShowFileChooser(activity.webView, second, fileInput))
        // The first callback gets exactly one null answer and nothing later.
        assertEquals(listOf(null), first.values)

        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(100, started.requestCode)
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        val photo = Uri.parse("content://media/external/images/7")
        // the device's WebView provider parses the picker's result; Robolectric has none, so the test plays it
        val statics = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebViewFactoryProvider.Statics::class.java)) {
            // args[1] is the Intent of parseFileChooserResult(resultCode, intent); its data
            // becomes a one-element array, or null when it has none.
            _, _, args -> (args[1] as Intent).data?.let { arrayOf(it) }
        }
        val provider = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebViewFactoryProvider::class.java)) { _, _, _ -> statics }
        // WebViewFactory uses sProviderInstance when it is set, so no device provider is needed;
        // every provider call returns the statics.
        ReflectionHelpers.setStaticField(WebViewFactory::class.java, "sProviderInstance", provider)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(photo))
        // single() shows the second callback was answered once, with the photo.
        assertArrayEquals(arrayOf(photo), second.values.single())

        // no activity to pick files
        shadowOf(activity.application).checkActivities(true)
        // With no picker to start, false means the callback won't be invoked and the WebView's
        // default handling applies.
        assertFalse(chrome.onShowFileChooser(activity.webView, Chosen(), fileInput))
    }
}
