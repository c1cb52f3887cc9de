/*
 * Checks the push flows against ApiServer: binding the push token to the page's user, opening a
 * push's page, and reporting a push as read, each posted off the main thread and awaited with
 * waitFor. ApiServer's maps live for the whole test process and are never cleared, so tests use
 * their own ids or compare counts.
 */
package com.torrinor.app

import android.content.Context
import api.ApiServer
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import util.PreferenceStore

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val pushToken = FirebaseMessaging.getInstance().token.result

    /**
     * start() returns at once after the first call, so each test may call it.
     */
    @Before
    fun startApi() = ApiServer.start()

    /**
     * This is the same package-named preferences file PreferenceStore uses; "userId" is set once
     * the page's user is bound.
     */
    private fun storedUserId() = app.getSharedPreferences(app.packageName, Context.MODE_PRIVATE).getString("userId", null)

    private fun userInfo(userId: String) = """{"CampaignId":"c1","Code":0,"CreateTimeSpan":1733990400,
        "CurrencyName":"USD","Internation":"+1","InternationName":"United States","Locale":"en","Token":"session",
        "UserId":"$userId","UserName":"Ann","countryCode":"US","mobile":"5550100","snsCode":"0"}"""

    @Test
    fun pageUserInfoBindsThePushToken() {
        launch().get().pageFinished(userInfo("user-1"))
        // The binding posts from another thread; waitFor idles the main looper until it lands.
        waitFor { storedUserId() == "user-1" }
        assertEquals(pushToken, ApiServer.tokens["user-1"])
    }

    @Test
    fun pushOpensItsPageAtLaunchAndWhileRunning() {
        val controller = launch(mapOf("GotoPage" to "/orders/7"))
        // GotoPage is a path on the app's host, loaded in place of the home URL, both at launch
        // and on a new intent.
        assertEquals("https://app.sample.example/orders/7", controller.get().shadowWebView.lastLoadedUrl)
        controller.newIntent(launchIntent(mapOf("GotoPage" to "/news")))
        assertEquals("https://app.sample.example/news", controller.get().shadowWebView.lastLoadedUrl)
    }

    @Test
    fun openedPushReportsItsMessageRead() {
        val controller = launch()
        // With both ids present, google.message_id names the message, and IsRead false is reported
        // as "true".
        controller.newIntent(launchIntent(mapOf("IsRead" to "false", "google.message_id" to "msg-1", "message_id" to "x")))
        waitFor { ApiServer.readStatus["msg-1"] != null }
        assertEquals(mapOf("Token" to pushToken, "IsRead" to "true"), ApiServer.readStatus["msg-1"])
    }

    @Test
    fun errorPaths() {
        // a push with only message_id, the token stored by an earlier run
        PreferenceStore().putString(app, "token", "earlier-token")
        // Without google.message_id, message_id is used, together with the token an earlier run
        // stored.
        launch(mapOf("IsRead" to "false", "message_id" to "msg-2"))
        waitFor { ApiServer.readStatus["msg-2"] != null }
        assertEquals("earlier-token", ApiServer.readStatus["msg-2"]!!["Token"])

        // no stored token: nothing is posted
        PreferenceStore().putString(app, "token", null)
        val activity = launch(mapOf("IsRead" to "false", "google.message_id" to "msg-3", "GotoPage" to "@other.example/x")).get()
        // an off-host GotoPage loads the home page
        assertEquals("https://app.sample.example?cid=official&v=1.5.1", activity.shadowWebView.lastLoadedUrl)

        // no userInfo, or userInfo on another site: nothing is posted
        PreferenceStore().putString(app, "token", "earlier-token")
        // tokens holds bindings from earlier tests, so the count, not emptiness, shows that none
        // was added.
        val bound = ApiServer.tokens.size
        activity.pageFinished(null)
        activity.webView.loadUrl("https://other.example/help")
        activity.pageFinished(userInfo("user-2"))
        idleMain()
        // This gives any stray background post time to arrive before the test asserts that none
        // did.
        Thread.sleep(1000)
        idleMain()
        assertNull(ApiServer.readStatus["msg-3"])
        assertEquals(bound, ApiServer.tokens.size)
        assertNull(storedUserId())
    }
}
