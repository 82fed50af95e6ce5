/*
 * Mutable saved-place record; status marks it as a fence (0) or a history entry (1).
 */
package com.gardalix.position.bean

class RailAddressBean {
    var id = 0
    var status = 0 //0-电子围栏，1-历史记录
    var self_user_id = -1
    var fred_user_id = -1
    var remark = ""
    var place_str = "" // 地址
    var longitude = "0.0"
    var latitude = "0.0"
    var distance = 100
    var create_time = "2021-08-09 10:11:37"
}
