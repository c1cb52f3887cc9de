package util

import android.net.Uri
import android.os.Environment
import android.util.Base64
import android.webkit.MimeTypeMap
import java.io.File

/** Downloads that no browser takes. */
object DownloadResolver {
    /**
     * A data: URL is written into the public Downloads folder and the file's path is returned; for any other
     * URL (a page's blob: link) a javascript: URL that reads it as a data URL and hands it to JsBridge.saveImage.
     */
    fun resolve(url: String): String {
        // A blob: URL can only be read inside the page. So the page fetches it itself and hands it
        // back as a data URL through the bridge.
        if (!url.startsWith("data:")) {
            return "javascript:(function(){var x=new XMLHttpRequest();x.open('GET','$url');x.responseType='blob';" +
                    "x.onload=function(){var r=new FileReader();r.onloadend=function(){window.Android.saveImage(r.result)};" +
                    "r.readAsDataURL(x.response)};x.send()})()"
        }
        val header = url.substringBefore(',')
        val content = url.substringAfter(',')
        // Without ;base64 the payload is percent-encoded text, so 'data:text/plain,a%20b' gives
        // the bytes of 'a b'.
        val bytes = if (header.endsWith(";base64")) Base64.decode(content, Base64.DEFAULT)
                    else Uri.decode(content).toByteArray()
        // 'data:image/png;base64' gives 'image/png'. A type MimeTypeMap doesn't know gets the
        // extension bin.
        val mimeType = header.removePrefix("data:").substringBefore(';')
        val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType) ?: "bin"
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        dir.mkdirs()
        val file = File(dir, "${System.currentTimeMillis()}.$extension")
        file.writeBytes(bytes)
        return file.absolutePath
    }
}
