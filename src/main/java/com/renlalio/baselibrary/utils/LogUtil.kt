package com.renlalio.baselibrary.utils

import android.util.Log

/**
 * 日志：message 为内容，any 为标签；带对象的形式以对象的类名作前缀
 */
private fun log(priority: Int, source: Any?, message: String?, tag: String) {
    val name = source?.let { it::class.java.simpleName }
    val fullTag = listOfNotNull(name, tag.ifBlank { null }).joinToString(":").ifBlank { "log" }
    Log.println(priority, fullTag, message ?: "null")
}

fun iLog(message: String?, any: String = "") = log(Log.INFO, null, message, any)
fun iLog(any: Any?, message: String?, tag: String = "") = log(Log.INFO, any, message, tag)
@JvmName("iLogOn")
fun Any.iLog(message: String?, any: String = "") = log(Log.INFO, this, message, any)
@JvmName("iLogText")
fun String.iLog(any: Any?, tag: String = "") = log(Log.INFO, any, this, tag)

fun eLog(message: String?, any: String = "") = log(Log.ERROR, null, message, any)
fun eLog(any: Any?, message: String?, tag: String = "") = log(Log.ERROR, any, message, tag)
@JvmName("eLogOn")
fun Any.eLog(message: String?, any: String = "") = log(Log.ERROR, this, message, any)

fun wLog(message: String?, any: String = "") = log(Log.WARN, null, message, any)
