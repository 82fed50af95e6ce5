/*
 * Info, error and warn helpers that all go through log. The tag is built from an optional source's
 * simple class name and the given tag.
 */
package com.renlalio.baselibrary.utils

import android.util.Log

/**
 * 日志：message 为内容，tag 为标签；带对象的形式以对象的类名作前缀
 */
private fun log(priority: Int, source: Any?, message: String?, tag: String) {
    val name = source?.let { it::class.java.simpleName }
    // For example, a String source with tag "x" gives "String:x", while no source and a blank tag
    // give "log".
    val fullTag = listOfNotNull(name, tag.ifBlank { null }).joinToString(":").ifBlank { "log" }
    Log.println(priority, fullTag, message ?: "null")
}

fun iLog(message: String?, tag: String = "") = log(Log.INFO, null, message, tag)
fun iLog(source: Any?, message: String?, tag: String = "") = log(Log.INFO, source, message, tag)
/**
 * JvmName avoids a JVM signature clash with iLog(source, message, tag), which compiles to the same
 * parameter types.
 */
@JvmName("iLogOn")
fun Any.iLog(message: String?, tag: String = "") = log(Log.INFO, this, message, tag)
@JvmName("iLogText")
fun String.iLog(source: Any?, tag: String = "") = log(Log.INFO, source, this, tag)

fun eLog(message: String?, tag: String = "") = log(Log.ERROR, null, message, tag)
fun eLog(source: Any?, message: String?, tag: String = "") = log(Log.ERROR, source, message, tag)
@JvmName("eLogOn")
fun Any.eLog(message: String?, tag: String = "") = log(Log.ERROR, this, message, tag)

fun wLog(message: String?, tag: String = "") = log(Log.WARN, null, message, tag)
