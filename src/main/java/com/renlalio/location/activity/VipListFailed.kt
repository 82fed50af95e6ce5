/*
 * On a failed VIP list request, dismisses the loading dialog; the error text is ignored.
 */
package com.renlalio.location.activity

class VipListFailed(private val activity: OpenMemberActivity) : (String) -> Unit {
    override fun invoke(it: String) {
        activity.loadingDialog.dismiss()
    }
}
