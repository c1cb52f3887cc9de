/*
 * Reads and writes strings in the app-private SharedPreferences file named after the package.
 */
package util

import android.content.Context

/** The app's SharedPreferences. */
class PreferenceStore {
    private fun preferences(context: Context) =
        context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)

    fun putString(context: Context, key: String, value: String?) {
        // apply() writes asynchronously, and a null value removes the key.
        preferences(context).edit().putString(key, value).apply()
    }

    fun getToken(context: Context): String? = preferences(context).getString("token", null)
}
