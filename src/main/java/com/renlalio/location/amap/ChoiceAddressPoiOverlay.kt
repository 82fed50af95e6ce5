/*
 * Gives every POI on an AMap overlay the same marker icon, since the index is ignored.
 */
package com.renlalio.location.amap

import android.view.View
import com.amap.api.maps.AMap
import com.amap.api.maps.model.BitmapDescriptor
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.services.core.PoiItem
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.location.R

class ChoiceAddressPoiOverlay(aMap: AMap, list: List<PoiItem>) : PoiOverlay(aMap, list) {
    override fun getBitmapDescriptor(index: Int): BitmapDescriptor {
      // A new view is inflated with no parent on each call, then turned into a bitmap.
      return BitmapDescriptorFactory.fromView(View.inflate(BaseConstant.context,R.layout.item_choice_poi_overlay,null))
    }
}
