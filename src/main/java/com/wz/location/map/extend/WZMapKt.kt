/*
 * Centers a WZMap's Mapbox map on a longitude/latitude pair with an immediate moveCamera, keeping
 * the current zoom unless one is given.
 */
package com.wz.location.map.extend

import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.wz.location.map.view.WZMap

/**
 * 移动地图
 * Moving the map
 */
fun WZMap.kAnimateCamera(lon: Double, lat: Double, zoom: Double? = null) {
    // LatLng takes latitude first, so the order is swapped from the parameters. A null mapboxMap
    // makes either branch do nothing.
    if (zoom == null) {
        mapboxMap?.moveCamera(
            CameraUpdateFactory.newLatLng(
                LatLng(
                    lat,
                    lon
                )
            )
        )
    } else {
        mapboxMap?.moveCamera(
            CameraUpdateFactory.newLatLngZoom(
                LatLng(
                    lat,
                    lon
                ), zoom
            )
        )
    }
}
