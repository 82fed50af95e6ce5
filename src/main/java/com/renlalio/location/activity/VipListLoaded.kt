/*
 * Stores the loaded VIP list in the activity's vipList holder, then dismisses its loading dialog.
 */
package com.renlalio.location.activity

class VipListLoaded(private val activity: OpenMemberActivity) : (List<OpenMemberActivity.VipList>) -> Unit {
    override fun invoke(it: List<OpenMemberActivity.VipList>) {
        activity.vipList.value = it
        activity.loadingDialog.dismiss()
    }
}
