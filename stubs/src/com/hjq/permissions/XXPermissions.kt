// Stand-in for XXPermissions on Android's own permission check and request: the request goes
// through a headless fragment, whose result is handed to the callback.
package com.hjq.permissions

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

object Permission {
    const val READ_CONTACTS = android.Manifest.permission.READ_CONTACTS
    const val WRITE_EXTERNAL_STORAGE = android.Manifest.permission.WRITE_EXTERNAL_STORAGE
}

fun interface OnPermissionCallback {
    fun onGranted(permissions: List<String>, allGranted: Boolean)
}

class XXPermissions private constructor(private val activity: FragmentActivity) {
    companion object {
        @JvmStatic
        fun with(context: Context) = XXPermissions(context as FragmentActivity)

        @JvmStatic
        fun isGranted(context: Context, vararg permissions: String) = permissions.all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
    }

    private val permissions = mutableListOf<String>()

    fun permission(vararg permission: String) = apply { permissions.addAll(permission) }

    fun request(callback: OnPermissionCallback) {
        if (isGranted(activity, *permissions.toTypedArray())) {
            callback.onGranted(permissions, true)
            return
        }
        val fragment = RequestFragment()
        fragment.permissions = permissions.toTypedArray()
        fragment.callback = callback
        activity.supportFragmentManager.beginTransaction().add(fragment, "permission_request").commitNow()
    }

    class RequestFragment : Fragment() {
        var permissions: Array<String> = emptyArray()
        var callback: OnPermissionCallback? = null

        override fun onCreate(savedInstanceState: android.os.Bundle?) {
            super.onCreate(savedInstanceState)
            @Suppress("DEPRECATION")
            requestPermissions(permissions, 1)
        }

        @Deprecated("Deprecated in Java")
        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
            val granted = permissions.filterIndexed { i, _ -> grantResults[i] == PackageManager.PERMISSION_GRANTED }
            // Here a denial still reaches onGranted, with allGranted false and possibly an empty
            // list; XXPermissions itself reports denied permissions through onDenied and calls
            // onGranted only when some were granted.
            callback?.onGranted(granted, granted.size == permissions.size && permissions.isNotEmpty())
            parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
        }
    }
}
