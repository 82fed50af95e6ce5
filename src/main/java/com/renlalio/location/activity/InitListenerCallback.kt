/*
 * Shows msg as a toast, then closes the activity only when finish is true.
 */
package com.renlalio.location.activity

import com.renlalio.baselibrary.utils.toast

class InitListenerCallback(private val activity: OpenMemberActivity) : (finish: Boolean,msg:String) -> Unit {
    override fun invoke(finish: Boolean, msg: String) {
        activity.toast(msg)
        if (finish) activity.finish()
    }
}
