/*
 * Gives each POI on an AMap overlay a marker icon that shows its own title, by inflating a layout,
 * filling its label and turning the view into a bitmap.
 */
package com.renlalio.location.amap

import android.view.View
import android.widget.TextView
import com.amap.api.maps.AMap
import com.amap.api.maps.model.BitmapDescriptor
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.location.R

class ViewPoiOverlay(aMap: AMap, private val list: List<MyPoiItem>) :
    PoiOverlay(aMap, list) {
    override fun getBitmapDescriptor(index: Int): BitmapDescriptor? {
        val view=View.inflate(BaseConstant.context, R.layout.custom_view1,null)
        val title=view.findViewById<TextView>(R.id.title)
        // The text must be set before fromView, because the bitmap captures the view as it is at
        // that moment.
        title.text=getTitle(index)
        return BitmapDescriptorFactory.fromView(view)
    }
}
