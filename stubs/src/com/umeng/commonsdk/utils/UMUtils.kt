// Stand-in for the Umeng common SDK's process check.
package com.umeng.commonsdk.utils

import android.app.Application
import android.content.Context
import android.os.Build

object UMUtils {
    /** Whether this is the app's main process, the one named after its package. */
    @JvmStatic
    fun isMainProgress(context: Context): Boolean =
        Build.VERSION.SDK_INT < 28 || Application.getProcessName() == context.packageName
}
