/*
 * Supplies a new VipItemAdapter on every call; no instance is shared.
 */
package com.renlalio.location.activity

import com.renlalio.location.adapter.VipItemAdapter

object VipItemAdapterProvider : () -> VipItemAdapter {
    override fun invoke(): VipItemAdapter {
        return VipItemAdapter()
    }
}
