/*
 * Carries the fields of a payment order request and turns them into a map.
 */
package com.renlalio.baselibrary.bean

data class PayBean2(
    val buy_order_number: String,
    val fee: Float,
    val body: String,
    val user_package: String,
    val user_pkg_chn: String,
    val user_system: Int
){
    /**
     * Map keys match the property names, and values keep their types.
     */
    fun toMap(): Map<String, Any> {

        return mapOf(
            "buy_order_number" to buy_order_number,
            "fee" to fee,
            "body" to body,
            "user_package" to user_package,
            "user_pkg_chn" to user_pkg_chn,
            "user_system" to user_system
        )
    }
}
