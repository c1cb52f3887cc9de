package com.torrinor.app

import api.ApiServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * The app's start here (README): Robolectric hosts it as Android would, from the manifest's launcher intent,
 * with the API stand-in up and the app's log on stdout. It plays the page: -DuserInfo='<json>' is its localStorage
 * 'userInfo' when it finishes loading. -Dpush=key=value,... are the extras of a push tap while the app runs.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        ShadowLog.stream = System.out
        // Started before launch so that any request the app makes finds the server.
        ApiServer.start()
        val controller = launch()
        val activity = controller.get()
        println("loaded: ${activity.shadowWebView.lastLoadedUrl}")
        activity.pageFinished(System.getProperty("userInfo"))
        idleMain()
        // '-Dpush=GotoPage=/news' gives {GotoPage: /news}. Pieces without '=' are dropped, and an
        // unset property sends no push.
        val push = System.getProperty("push", "").split(',').filter { '=' in it }
        if (push.isNotEmpty()) {
            controller.newIntent(launchIntent(push.associate { it.substringBefore('=') to it.substringAfter('=') }))
            println("loaded: ${activity.shadowWebView.lastLoadedUrl}")
        }
        // Gives the app's background threads time to post back before the last idle.
        Thread.sleep(3000)
        idleMain()
    }
}
