/*
 * One-time setup for the location map library: it creates the manager instance for this context,
 * then sets the privacy-shown and privacy-agreed flags.
 */
package com.wz.location.map

import android.content.Context
import com.wayz.location.MapsInitializer
import com.wz.location.map.util.WzManager

object WzMap {
    fun init(context: Context){
        WzManager.getInstance(context)
        MapsInitializer.updatePrivacyShow(context,true,false);
        MapsInitializer.updatePrivacyAgree(context,true);
    }
}
