/*
 * One recorded location point of a user, with coordinates kept as strings and a timestamp that can
 * be turned into epoch milliseconds.
 */
package com.gardalix.position.bean

import com.renlalio.baselibrary.utils.eLog
import java.text.SimpleDateFormat
import java.util.Locale

class PathBean(
    val id: Int,
    val user_id: Int,
    val longitude: String,
    val latitude: String,
    val create_time: String
) {

    /**
     * Builds a new formatter on each call; a create_time that does not match the pattern is logged
     * and gives null.
     */
    fun getCreateTime(): Long? {
        return try {
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
                .parse(create_time)?.time
        } catch (e: Exception) {
            e.printStackTrace()
            eLog(e.stackTraceToString())
            null
        }
    }
}
