// Stand-in for the third-party logging interceptor that the code names x3.e_2 (builder) and x3.c_2
// (level): it hands on to okhttp's HttpLoggingInterceptor and logs through android.util.Log.
package x3

import android.util.Log
import okhttp3.Interceptor
import okhttp3.logging.HttpLoggingInterceptor

enum class c_2 { BASIC }

class e_2 private constructor() {
    private var level = c_2.BASIC
    private var priority = Log.INFO
    private var requestTag = "request"
    private var responseTag = "response"

    /** The level of detail. */
    fun o(level: c_2) = apply { this.level = level }

    /** The android.util.Log priority. */
    fun l(priority: Int) = apply { this.priority = priority }

    /** The tag of request lines. */
    fun m(tag: String) = apply { requestTag = tag }

    /** The tag of response lines. */
    fun n(tag: String) = apply { responseTag = tag }

    fun a(): Interceptor = HttpLoggingInterceptor { message ->
        Log.println(priority, if (message.startsWith("<--")) responseTag else requestTag, message)
    }.setLevel(HttpLoggingInterceptor.Level.valueOf(level.name))

    companion object {
        @JvmStatic
        fun a_2() = e_2()
    }
}
