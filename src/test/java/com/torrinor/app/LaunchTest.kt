/*
 * Checks one plain launch: the WebView loads the channel's home URL, the back button stays hidden,
 * and the push token is stored.
 */
package com.torrinor.app

import android.view.View
import app.noot.webtest.R
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import util.PreferenceStore

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun launchLoadsTheAppForItsChannelAndStoresThePushToken() {
        val activity = launch().get()
        assertEquals("https://app.sample.example?cid=official&v=1.5.1", activity.shadowWebView.lastLoadedUrl)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.backButton).visibility)
        // FirebaseMessaging gives one token for the whole process, so the test's own read must
        // equal what the launch stored.
        assertEquals(FirebaseMessaging.getInstance().token.result, PreferenceStore().getToken(activity))
    }
}
