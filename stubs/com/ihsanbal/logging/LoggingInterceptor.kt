// Stand-in for ihsanbal's LoggingInterceptor (com.github.ihsanbal:LoggingInterceptor, served only from JitPack, which
// this machine can't reach): its builder hands on to okhttp's HttpLoggingInterceptor and logs through android.util.Log.
package com.ihsanbal.logging

import android.util.Log
import okhttp3.Interceptor
import okhttp3.logging.HttpLoggingInterceptor

/**
 * Only BASIC is defined here, while the library's Level also has NONE, HEADERS and BODY.
 */
enum class Level { BASIC }

class LoggingInterceptor private constructor() {
    class Builder {
        private var level = Level.BASIC
        private var priority = Log.INFO
        private var requestTag = "request"
        private var responseTag = "response"

        /** The level of detail. */
        fun setLevel(level: Level) = apply { this.level = level }

        /** The android.util.Log priority. */
        fun log(priority: Int) = apply { this.priority = priority }

        /** The tag of request lines. */
        fun request(tag: String) = apply { requestTag = tag }

        /** The tag of response lines. */
        fun response(tag: String) = apply { responseTag = tag }

        fun build(): Interceptor = HttpLoggingInterceptor { message ->
            Log.println(priority, if (message.startsWith("<--")) responseTag else requestTag, message)
        }.setLevel(HttpLoggingInterceptor.Level.valueOf(level.name))
    }
}
