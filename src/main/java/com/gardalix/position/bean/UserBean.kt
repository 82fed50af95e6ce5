/*
 * Describes one friend link between a host account and a guest account, and reads its remarks and
 * visibility flags from the logged-in user's side. Each accessor compares userId with host_user_id
 * to pick which of the paired fields applies. Visibility flags treat only 1 as allowed, and the
 * toggle writes 1 or 2. When place_str is missing, the address falls back to reverse geocoding
 * with the Android Geocoder.
 */
package com.gardalix.position.bean

import android.location.Geocoder
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.UserInfo2

class UserBean {
    companion object {
        /**
         * Parses both strings to doubles and asks for a single result, returning its first address
         * line; an empty result, non-numeric text or any exception from the lookup gives null.
         */
        fun toAddress(latitude: String, longitude: String): String? {
            return try {
                Geocoder(BaseConstant.context)
                    .getFromLocation(latitude.toDouble(), longitude.toDouble(), 1)
                    ?.firstOrNull()?.getAddressLine(0)
            } catch (e: Exception) {
                null
            }
        }

        /**
         * Is null when no user is logged in; every comparison with host_user_id is then false, so
         * the guest-side fields are used.
         */
        val userId: Int?
            get() = UserInfo2.getUserInfo()?.user_id
    }

    //ID
    var id = 0

    //    用户ID
    var user_id = 0

    //    地址
    var place_str: String? = null

    //    云端主ID
    private var host_user_id = 0

    //    云端客ID
    private var guest_user_id = 0

    //    主人给用户的备注：本人看自己为备注名字
    private var host_remark_guest = ""

    //    客人给主人备注：好友看好友是备注名字
    private var guest_remark_host = ""
    val user_mobile = "" //友友手机号码

    var longitude = "0"
    var latitude = "0"
    var create_time = ""
    var host_look_guest = 0 // 客人是否能看到主人
    var guest_look_host = 0 // 主人是否能看到客人

    /**
     * A record of the user's own position is always visible; otherwise the host reads
     * host_look_guest and anyone else reads guest_look_host.
     */
    fun seePermission(): Boolean {
        if (userId == user_id) {
            return true
        }
        return if (userId == host_user_id) host_look_guest == 1 else guest_look_host == 1
    }

    /**
     * Reads the flag opposite to the one seePermission reads for the same side.
     */
    fun friendHavePermission(): Boolean {
        return (if (userId == host_user_id) guest_look_host else host_look_guest) == 1
    }

    /**
     * Writes only when the requested state differs from the stored one. The toggle permission % 2
     * + 1 maps 1 to 2 and 0 or 2 to 1; e.g. have=false with 1 stored gives 2, while have=false
     * with 0 stored leaves 0.
     */
    fun setFriendPermission(have: Boolean) {
        val permission = if (userId == host_user_id) guest_look_host else host_look_guest
        if (have xor (permission == 1)) {
            if (userId == host_user_id) {
                guest_look_host = permission % 2 + 1
            } else {
                host_look_guest = permission % 2 + 1
            }
        }
    }

    /**
     * Maps a boolean to the same 1/2 scheme the toggle writes.
     */
    fun permissionToInt(have: Boolean) = if (have) 1 else 2

    val isOneSelf: Boolean
        get() = userId == user_id

    /**
     * Unlike remark, an empty remark gives null here instead of user_mobile.
     */
    val realRemark: String?
        get() = (if (userId == host_user_id) host_remark_guest else guest_remark_host).let {
            if (it.isEmpty()) null else it
        }

    /**
     * The setter writes to the side the getter reads, so setting "" makes the getter show
     * user_mobile again.
     */
    var remark: String
        get() = (if (userId == host_user_id) host_remark_guest else guest_remark_host).let {
            if (it.isEmpty()) user_mobile else it
        }
        set(remark) {
            if (userId == host_user_id) host_remark_guest = remark else guest_remark_host = remark
        }

    /**
     * A stored placeholder skips geocoding, and an empty non-null place_str is returned as is; a
     * null one triggers a lookup from the coordinates.
     */
    val address: String
        get() {
            if (place_str == "未知") {
                return "未知"
            }
            return place_str ?: toAddress(latitude, longitude) ?: "未知"
        }

    /**
     * Compares every stored field, the private host/guest ids and remarks included.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as UserBean

        if (id != other.id) return false
        if (user_id != other.user_id) return false
        if (host_user_id != other.host_user_id) return false
        if (guest_user_id != other.guest_user_id) return false
        if (host_remark_guest != other.host_remark_guest) return false
        if (guest_remark_host != other.guest_remark_host) return false
        if (user_mobile != other.user_mobile) return false
        if (longitude != other.longitude) return false
        if (latitude != other.latitude) return false
        if (create_time != other.create_time) return false
        if (host_look_guest != other.host_look_guest) return false
        if (guest_look_host != other.guest_look_host) return false
        if (place_str != other.place_str) return false

        return true
    }

    /**
     * Uses the same fields as equals, so equal objects hash alike; overflow during the
     * multiply-by-31 steps just wraps.
     */
    override fun hashCode(): Int {
        var result = id
        result = 31 * result + user_id
        result = 31 * result + host_user_id
        result = 31 * result + guest_user_id
        result = 31 * result + host_remark_guest.hashCode()
        result = 31 * result + guest_remark_host.hashCode()
        result = 31 * result + user_mobile.hashCode()
        result = 31 * result + longitude.hashCode()
        result = 31 * result + latitude.hashCode()
        result = 31 * result + create_time.hashCode()
        result = 31 * result + host_look_guest
        result = 31 * result + guest_look_host
        result = 31 * result + (place_str?.hashCode() ?: 0)
        return result
    }

}
