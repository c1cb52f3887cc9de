package util

import android.content.Context
import android.os.Handler
import android.webkit.JavascriptInterface

/** The object the page sees as window.Android; hands what the page calls to the listener on the main thread. */
class JsBridge(context: Context) {
    interface Listener {
        fun onImageData(data: String?)
        fun onUserInfo(userInfo: String?)
    }

    private val mainHandler = Handler(context.mainLooper)
    /**
     * Calls that arrive before a listener is set are dropped.
     */
    private var listener: Listener? = null

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    /** The user info the page keeps in localStorage 'userInfo' (a JSON string, or null). */
    @JavascriptInterface
    fun getUserInfo(userInfo: String?) {
        mainHandler.post { listener?.onUserInfo(userInfo) }
    }

    /** An image as a data URL (data:image/png;base64,...). */
    @JavascriptInterface
    fun saveImage(data: String?) {
        mainHandler.post { listener?.onImageData(data) }
    }
}
