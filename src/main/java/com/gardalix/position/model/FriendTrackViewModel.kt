/*
 * Fetches a friend's recorded positions between two times and hands the usable points back as
 * PathBean objects. Times arrive as epoch milliseconds and are sent as formatted date strings. The
 * reply's data array is parsed element by element, points whose coordinate is the zero string are
 * dropped, and the rest go to successAction. A new call cancels the request in flight, and
 * onCleared cancels the last one.
 */
package com.gardalix.position.model

import androidx.lifecycle.ViewModel

import com.android.volley.toolbox.StringRequest
import com.gardalix.position.bean.PathBean
import com.google.gson.Gson
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.iLog

import java.text.SimpleDateFormat
import java.util.Locale

import org.json.JSONObject

class FriendTrackViewModel: ViewModel() {
    private val gson = Gson()
    private var seeTrack: StringRequest? = null

    fun requestTrack(
        userId: Int,
        fred_id: Int,
        start_time: Long,
        end_time: Long,
        successAction: (List<PathBean>) -> Unit,
        failAction: (String) -> Unit
    ) {
        seeTrack?.cancel()
        // Formatting a Long treats it as epoch milliseconds and renders it in the device's default
        // time zone; the locale only affects symbols, not the zone.
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
        seeTrack = LocationNetworkUtil.sendPostSecret(
            url = "https://api.example/weilaixing/first/checkTrack",
            params = mapOf(
                "user_id" to userId,
                "fred_id" to fred_id,
                "start_time" to format.format(start_time),
                "end_time" to format.format(end_time)
            ),
            successAction = {
                iLog(it, "查看好友轨迹")
                try {
                    val req = JSONObject(it)
                    val msg = req.getString("msg")
                    if (req.getInt("code") == 200) {
                        val jsonArray = req.getJSONArray("data")
                        val listData = mutableListOf<PathBean>()
                        for (i in 0 until jsonArray.length()) {
                            val path = gson.fromJson(jsonArray.getString(i), PathBean::class.java)
                            // The test compares raw strings, so only the exact seven-decimal zero
                            // form is filtered and a point is dropped if either coordinate matches
                            // it.
                            if (
                                path.latitude != "0.0000000" &&
                                path.longitude != "0.0000000"
                            ) listData.add(path)
                        }
                        // An empty data array still reaches successAction, with an empty list.
                        successAction(listData)
                    }else failAction(msg)
                }catch (e: Exception) {
                    // One malformed element or a missing data field aborts the whole list rather
                    // than skipping that point.
                    failAction("服务异常")
                    e.printStackTrace()
                }
            },
            errorAction = {
                failAction("服务异常")
                eLog(it, "查看好友轨迹")
            }
        )
    }

    override fun onCleared() {
        super.onCleared()
        seeTrack?.cancel()
    }
}
