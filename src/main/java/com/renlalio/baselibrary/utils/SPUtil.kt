/*
 * Typed get and put pairs over one SharedPreferences file named sp_data; a missing key returns the
 * given default.
 */
package com.renlalio.baselibrary.utils

import android.content.Context
import android.content.SharedPreferences
import com.renlalio.baselibrary.BaseApplication

/**
 * 本地键值存储，保存在应用的 SharedPreferences 中
 */
class SPUtil private constructor(private val sp: SharedPreferences) {
    companion object {
        /**
         * Each call wraps a new SPUtil, but the platform caches SharedPreferences by name, so all
         * wrappers see the same data. BaseApplication.context must be set before the first call.
         */
        fun getInstance() =
            SPUtil(BaseApplication.context.getSharedPreferences("sp_data", Context.MODE_PRIVATE))
    }

    fun getString(key: String, default: String? = null): String? = sp.getString(key, default)
    /**
     * apply updates memory at once and writes to disk in the background.
     */
    fun putString(key: String, value: String?) = sp.edit().putString(key, value).apply()
    fun getBoolean(key: String, default: Boolean = false): Boolean = sp.getBoolean(key, default)
    fun putBoolean(key: String, value: Boolean) = sp.edit().putBoolean(key, value).apply()
    fun getInt(key: String, default: Int = 0): Int = sp.getInt(key, default)
    fun putInt(key: String, value: Int) = sp.edit().putInt(key, value).apply()
    fun getLong(key: String, default: Long = 0L): Long = sp.getLong(key, default)
    fun putLong(key: String, value: Long) = sp.edit().putLong(key, value).apply()
}
