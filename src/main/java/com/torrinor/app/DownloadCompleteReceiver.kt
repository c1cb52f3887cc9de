/*
 * Shows a short toast when the system reports that the single DownloadManager download this
 * receiver was built for has finished.
 */
package com.torrinor.app

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast

class DownloadCompleteReceiver(private val downloadId: Long, private val activity: FullscreenActivity) :
    BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Each completed download reaches this receiver, so the id comparison limits the toast to
        // one download; a broadcast without the extra reads as -1.
        val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
        if (id == downloadId) {
            Toast.makeText(activity, "download complete!", Toast.LENGTH_SHORT).show()
        }
    }
}
