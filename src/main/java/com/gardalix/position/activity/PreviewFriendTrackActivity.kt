/*
 * Shows a friend's movement track on a map for a chosen time window. onCreate sets the end time
 * and then the start time. Once the map reports ready, it sets an initial camera and draws a fixed
 * list of points as a red polyline with start and end markers. The two time setters check against
 * each other, so the end must be set before the start. drawTrack reads the stored times for its
 * marker titles and swaps out earlier markers through the shared markers list, while lifecycle
 * callbacks are handed on to the map view.
 */
package com.gardalix.position.activity

import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.gardalix.position.R
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.wz.location.map.model.LatLng
import com.wz.location.map.model.Marker
import com.wz.location.map.model.MarkerOptions
import com.wz.location.map.model.PolylineOptions
import com.wz.location.map.view.WZMap
import com.renlalio.baselibrary.utils.longToast
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit

class PreviewFriendTrackActivity : AppCompatActivity(R.layout.activity_preview_friend_track) {
    companion object {
        /**
         * Fixed track points, built on first use; the first entry centres the initial camera, and
         * the first and last entries get the start and end markers.
         */
        private val locationList by lazy {
            arrayOf(
                LatLng(39.830174, 116.504770),
                LatLng(39.831056, 116.504974),
                LatLng(39.832366, 116.504974),
                LatLng(39.832736, 116.504931),
                LatLng(39.884031, 116.423531),
                LatLng(39.883990, 116.421595),
                LatLng(39.883986, 116.420946)
            )
        }
    }

    /**
     * Markers added by drawTrack, kept so the next call can remove them from the map before
     * drawing again.
     */
    private val markers = ArrayList<Marker>()

    private var startTimeValue: Long = 0
    private var endTimeValue: Long = 0

    /**
     * Keeps the start at least one hour before the current end, so endTimeValue must already be
     * set; e.g. with the end at 18:00, a pick of 17:30 becomes 17:00 with a toast, while 09:00 is
     * kept as is.
     */
    private fun setStartTimeValue(value: Long) {
        var newValue = value
        if (newValue > endTimeValue - TimeUnit.HOURS.toMillis(1)) {
            longToast("选择的开始时间必须小于结束时间一小时，已自动设为结束时间前一小时。")
            newValue = endTimeValue - TimeUnit.HOURS.toMillis(1)
        }
        startTimeValue = newValue
        // The safe call skips the label update if the layout has no such view.
        findViewById<TextView?>(R.id.startTimeText)?.text = SimpleDateFormat(
            "yyyy-MM-dd HH:mm",
            Locale.CHINA
        ).format(startTimeValue)
    }

    /**
     * An end at or before the start, or later than now, is replaced by the current time in both
     * cases; with startTimeValue still 0 on the first call, only the future check can apply.
     */
    private fun setEndTimeValue(value: Long) {
        var newValue = value
        if (newValue <= startTimeValue) {
            longToast("选择的结束时间必须大于开始时间，已自动设为当前时间。")
            newValue = System.currentTimeMillis()
        } else if (newValue > System.currentTimeMillis()) {
            longToast("选择的结束时间必须小于等于当前时间，已自动设为当前时间。")
            newValue = System.currentTimeMillis()
        }
        endTimeValue = newValue
        findViewById<TextView?>(R.id.endTimeText)?.text = SimpleDateFormat(
            "yyyy-MM-dd HH:mm",
            Locale.CHINA
        ).format(endTimeValue)
    }

    private var mapboxMap: MapboxMap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.lastAddress).setText("最后位置:北京市宣武区白纸坊东街路北万寿公园")
        // Camera setup and drawing wait for this callback because the map object is read from the
        // view only once the map is ready.
        findViewById<WZMap>(R.id.wzMap).setMapReadyListener {
            mapboxMap = findViewById<WZMap>(R.id.wzMap).mapboxMap
            initMapSetting()
            drawTrack(locationList.toList())
        }

        // End first, because setStartTimeValue compares against endTimeValue; now minus one day is
        // earlier than now minus one hour, so the start is not clamped.
        setEndTimeValue(System.currentTimeMillis())
        setStartTimeValue(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1))

        findViewById<ImageView>(R.id.goBack).setOnClickListener {
            finish()
        }
    }

    private fun initMapSetting() {
        //设置地图的初始相机位置
        val cameraUpdate = mapboxMap?.let {
            // Centres on the first point at zoom 13; Mapbox's camera factory takes its own LatLng
            // type, so the coordinates are copied across, and drawTrack later moves the camera
            // again to fit the whole track.
            val firstLatLng = locationList.first()
            CameraUpdateFactory.newLatLngZoom(
                com.mapbox.mapboxsdk.geometry.LatLng(firstLatLng.lat, firstLatLng.lon), 13.0
            )
        }
        cameraUpdate?.let { mapboxMap?.moveCamera(it) }
    }

    /**
     * Expects a non-empty list, since first() and last() throw on an empty one.
     */
    private fun drawTrack(latLngs: List<LatLng>) {
        //移除已有的标记物
        markers.forEach {
            it.remove()
        }
        markers.clear()

        //开始创建折线
        val polylineOptions = PolylineOptions()
            .addAll(latLngs)
            .color(0xAAFF0000.toInt())
            .width(15f)
        // The colour is ARGB, alpha 0xAA (about two-thirds opaque) over pure red; toInt() is
        // needed because the literal is beyond Int's range and so is typed Long.
        findViewById<WZMap>(R.id.wzMap).addPolyline(polylineOptions)


        //根据轨迹移动相机位置
        mapboxMap?.run {
            val builder = LatLngBounds.Builder()
            val latLngList = latLngs.map {
                com.mapbox.mapboxsdk.geometry.LatLng(it.lat, it.lon)
            }
            val bounds = builder
                .includes(latLngList)
                .build()

            // Fits the camera to the bounding box of every point with 100 pixels of padding so the
            // whole route is in view.
            moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100))
        }


        // Marker titles show month, day and time of the stored start and end values.
        val format = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)
        val lastLatLng = latLngs.last()
        val lastMarkerOptions = MarkerOptions()
            .position(lastLatLng)
            .icon(BitmapFactory.decodeResource(this.resources, R.mipmap.ic_location_2))
            .title("终点 ${format.format(endTimeValue)}")
        val lastMarker = findViewById<WZMap>(R.id.wzMap).addMarker(lastMarkerOptions)
        // The info window opens right away so the end time is visible without a tap.
        lastMarker.showInfoWindow()
        markers.add(lastMarker)
        findViewById<WZMap?>(R.id.wzMap)?.addMarker(lastMarkerOptions)?.let(markers::add)

        val firstLatLng = latLngs.first()
        val firstMarkerOptions = MarkerOptions()
            .position(firstLatLng)
            .icon(BitmapFactory.decodeResource(this.resources, R.mipmap.ic_location_1))
            .title("起点 ${format.format(startTimeValue)}")
        val firstMarker = findViewById<WZMap>(R.id.wzMap).addMarker(firstMarkerOptions)
        firstMarker.showInfoWindow()
        markers.add(firstMarker)
        findViewById<WZMap?>(R.id.wzMap)?.addMarker(firstMarkerOptions)?.let(markers::add)

        //标记点能被点击
        findViewById<WZMap?>(R.id.wzMap)?.setOnMarkerClickListener {
            if (true == it?.isInfoWindowShown) {
                it.hideInfoWindow()
            } else {
                it?.showInfoWindow()
            }
            true
        }
    }

    /**
     * Each lifecycle callback is passed on to the map view's method of the same name.
     */
    override fun onStart() {
        super.onStart()
        findViewById<WZMap>(R.id.wzMap)?.onStart()
    }

    override fun onResume() {
        super.onResume()
        findViewById<WZMap>(R.id.wzMap)?.onResume()
    }

    override fun onPause() {
        super.onPause()
        findViewById<WZMap>(R.id.wzMap)?.onPause()
    }

    override fun onStop() {
        super.onStop()
        findViewById<WZMap>(R.id.wzMap)?.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        findViewById<WZMap>(R.id.wzMap)?.onDestroy()
    }
}
