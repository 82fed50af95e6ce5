/*
 * Short and long toast helpers; a null context, such as a detached fragment's, shows nothing. Both
 * extension forms share the JVM name toastOn, which works because their receiver types differ.
 */
package com.renlalio.baselibrary.utils

import android.content.Context
import android.widget.Toast
import androidx.fragment.app.Fragment

fun toast(context: Context?, str: String) {
    context ?: return
    Toast.makeText(context, str, Toast.LENGTH_SHORT).show()
}

@JvmName("toastOn")
fun Context.toast(str: String) = toast(this, str)

@JvmName("toastOn")
fun Fragment.toast(str: String) = toast(context, str)

fun Context.longToast(str: String) = Toast.makeText(this, str, Toast.LENGTH_LONG).show()

fun toast(fragment: Fragment, str: String) = toast(fragment.context, str)
