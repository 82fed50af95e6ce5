/*
 * Returns true only when BaseConstant.channel equals one of three listed channel values.
 */
package com.renlalio.location.activity

import com.renlalio.baselibrary.BaseConstant

object BdAdPackCheck : () -> Boolean {
    override fun invoke(): Boolean {
        return listOf("_bd001", "_bd002", "_bd003").contains(BaseConstant.channel)
    }
}
