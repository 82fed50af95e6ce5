/*
 * Searches places by name within a city over HTTP and parses the JSON reply into a list of
 * SearchPoiResult. search builds a GET URL with both arguments URL-encoded and passes it through
 * serverUrl. It then runs the blocking call on the IO dispatcher. Every outcome is returned as a
 * Result: a network error or a non-2xx reply gives a failure, a missing body gives success with
 * null, and any other reply gives the parsed list.
 */
package com.lorlelor.findlocation.wzpoi

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.renlalio.baselibrary.serverUrl
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.location.wzpoi.SearchPoiResult

import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

object SearchPoiApi {

    /**
     * One client is shared by all searches and built on the first call.
     */
    private val okHttpClient: OkHttpClient by lazy { OkHttpClient() }

    private val gson = Gson()

    suspend fun search(
        keyWord: String,
        city: String
    ): Result<List<SearchPoiResult>?> {
        // Both arguments are encoded as UTF-8, so spaces and symbols cannot break the query
        // string.
        val url = "https://api.newayz.com/location/scenario/v1/placesearch?name=${URLEncoder.encode(keyWord, "UTF-8")}&access_key=YOUR_ACCESS_KEY&city=${URLEncoder.encode(city, "UTF-8")}"
        iLog(url, "发出请求")
        val request = Request.Builder()
            .url(serverUrl(url))
            .get()
            .build()
        return withContext(Dispatchers.IO) {
            // An I/O exception from execute(), like errors inside runCatching, becomes a failed
            // Result.
            val response = runCatching { okHttpClient.newCall(request).execute() }.getOrElse { return@withContext Result.failure(it) }
            kotlin.runCatching {
                if (!response.isSuccessful) {
                    try {
                        // peekBody copies at most 1024 bytes for the log without consuming the
                        // body. If reading fails, a generic message is logged instead.
                        val body = response.peekBody(1024).string()
                        response.eLog(body, "请求响应${url.takeLast(10)}")
                    } catch (e: Exception) {
                        response.eLog("网络请求失败", "请求响应${url.takeLast(10)}")
                    }
                    response.close()
                    // Thrown inside runCatching, so the caller gets Result.failure carrying the
                    // HTTP code and message.
                    throw  IllegalStateException("网络请求失败,code:${response.code},message:${response.message}")
                } else {
                    val data = response.body?.string()
                    response.iLog(data, "请求响应${url.takeLast(10)}")
                    if (data == null) {
                        // A missing body gives Result.success(null), not a failure.
                        null
                    } else {
                        // The TypeToken keeps the generic element type so Gson builds
                        // SearchPoiResult items. JSON that does not match makes fromJson throw,
                        // which ends as a failed Result.
                        val type = object : TypeToken<List<SearchPoiResult>>() {}.type
                        gson.fromJson<List<SearchPoiResult>>(data, type)
                    }
                }
            }
        }
    }
}
