package com.torrinor.app

import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import app.noot.webtest.R
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView
import util.JsBridge

/** Android's start of the app: the manifest's launcher intent, with the extras a push tap adds. */
fun launchIntent(extras: Map<String, String> = emptyMap()): Intent {
    val app = RuntimeEnvironment.getApplication()
    // The !! means the manifest must declare a launcher activity.
    return app.packageManager.getLaunchIntentForPackage(app.packageName)!!.apply {
        extras.forEach { (key, value) -> putExtra(key, value) }
    }
}

/**
 * setup() runs create, start, resume and visible, and the idle then runs what they posted.
 */
fun launch(extras: Map<String, String> = emptyMap()): ActivityController<FullscreenActivity> =
    Robolectric.buildActivity(FullscreenActivity::class.java, launchIntent(extras)).setup().also { idleMain() }

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until the condition holds, as the app's threads post back to it. */
fun waitFor(condition: () -> Boolean) {
    // 400 rounds of 25 ms sleep come to about 10 s, plus the time the looper and the condition
    // take.
    repeat(400) {
        idleMain()
        if (condition()) return
        Thread.sleep(25)
    }
    fail("condition not met in 10 s")
}

val FullscreenActivity.webView: WebView get() = findViewById(R.id.webview)
val FullscreenActivity.shadowWebView: ShadowWebView get() = shadowOf(webView)
/**
 * The object the app registered under the name the page calls, window.Android.
 */
val FullscreenActivity.bridge: JsBridge get() = shadowWebView.getJavascriptInterface("Android") as JsBridge

/** The page finishes loading: the app injects its script, and the script hands localStorage 'userInfo' on. */
fun FullscreenActivity.pageFinished(userInfo: String?) {
    val page = webView.url
    shadowWebView.webViewClient.onPageFinished(webView, page)
    // The script is injected through loadUrl as a javascript: URL, so it is the last loaded URL.
    assertTrue(shadowWebView.lastLoadedUrl.contains("window.Android.getUserInfo(localStorage.getItem('userInfo'))"))
    shadowWebView.pushEntryToHistory(page) // a javascript: URL runs in the page, which stays
    // Calls the bridge as the injected script would, with the given localStorage value.
    bridge.getUserInfo(userInfo)
}
