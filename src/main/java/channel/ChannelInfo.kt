package channel

import android.content.Context
import android.content.pm.PackageManager

/** The distribution channel, from the manifest's meta-data "CHANNEL". */
object ChannelInfo {
    /**
     * Null when the manifest has no meta-data, or when CHANNEL is not a string, such as a number.
     */
    fun getChannelId(context: Context): String? =
        context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString("CHANNEL")
}
