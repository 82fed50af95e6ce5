/*
 * Shows a fixed list of coordinates as an animated track on a Baidu map, labelled with a time
 * window that runs from one day ago to now. onCreate sets up the map, then the end time, then the
 * start time, then draws the track. The end time must be set first because setStartTimeValue
 * clamps against endTimeValue. drawTrack adds a start marker at once and an end marker only when
 * the line animation finishes. Both markers carry an "is_start" flag in their extraInfo, and one
 * click listener reads that flag to show the matching time in an info window.
 */
package com.renlalio.location.activity

import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.InfoWindow
import com.baidu.mapapi.map.MapStatus
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.MapView
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.map.track.TraceAnimationListener
import com.baidu.mapapi.map.track.TraceOptions
import com.baidu.mapapi.model.LatLng
import com.renlalio.baselibrary.utils.longToast
import com.renlalio.location.R

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit

class PreviewFriendTrackActivity : AppCompatActivity(R.layout.activity_preview_friend_track) {
    private var aMap: BaiduMap? = null
    private var startTimeValue = 0L
    private var endTimeValue = 0L

    companion object {
        /**
         * Shared by every instance and never empty, so the first() and last() calls in
         * initMapSetting and drawTrack always find a point.
         */
        private val locationList by lazy {
            arrayOf(LatLng(39.830174, 116.504770), LatLng(39.831056, 116.504974), LatLng(39.832366, 116.504974), LatLng(39.832736, 116.504931), LatLng(39.884031, 116.423531), LatLng(39.883990, 116.421595), LatLng(39.883986, 116.420946))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Passes the saved state to the map view, which onSaveInstanceState fills.
        findViewById<MapView>(R.id.mapView).onCreate(this, savedInstanceState)
        findViewById<TextView>(R.id.lastAddress).text = "最后位置:北京市宣武区白纸坊东街路北万寿公园"
        aMap = findViewById<MapView>(R.id.mapView).map
        initMapSetting()
        setEndTimeValue(System.currentTimeMillis())
        setStartTimeValue(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1))
        drawTrack(locationList.toList())
    }

    private fun initMapSetting() {
        aMap?.isMyLocationEnabled = false
        val builder = MapStatus.Builder()
        builder.zoom(13.0f)
        aMap?.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()))
        // Applied after the zoom update, so the map keeps zoom 13 and centers on the first track
        // point.
        aMap?.setMapStatus(MapStatusUpdateFactory.newLatLng(locationList.first()))
    }

    private fun setStartTimeValue(value: Long) {
        var tempValue = value
        // Keeps the start at least one hour before the end. For example, with the end at 12:00 a
        // start of 11:30 is greater than 11:00, so it becomes 11:00. With the onCreate values, now
        // minus one day stays below now minus one hour and is kept.
        if (tempValue > endTimeValue - TimeUnit.HOURS.toMillis(1)) {
            longToast("选择的开始时间必须小于结束时间一小时，已自动设为结束时间前一小时。")
            tempValue = endTimeValue - TimeUnit.HOURS.toMillis(1)
        }
        startTimeValue = tempValue
        findViewById<TextView>(R.id.startTimeText)?.text = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(startTimeValue)
    }

    private fun setEndTimeValue(value: Long) {
        var tempValue = value
        // The branches are checked in order, so a value at or before the start is replaced by the
        // current time before the future check runs. From onCreate, startTimeValue is still 0, so
        // "now" passes both checks.
        when {
            tempValue <= startTimeValue -> {
                longToast("选择的结束时间必须大于开始时间，已自动设为当前时间。")
                tempValue = System.currentTimeMillis()
            }
            tempValue > System.currentTimeMillis() -> {
                longToast("选择的结束时间必须小于等于当前时间，已自动设为当前时间。")
                tempValue = System.currentTimeMillis()
            }
        }
        endTimeValue = tempValue
        findViewById<TextView>(R.id.endTimeText)?.text = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(endTimeValue)
    }

    private fun drawTrack(latLngs: List<LatLng>) {
        val options = TraceOptions()
        options.animationTime(5000)
        options.animate(true)
        options.animationType(TraceOptions.TraceAnimateType.TraceOverlayAnimationEasingCurveLinear)
        options.color(Color.parseColor("#AAFF0000"))
        options.width(10)
        options.points(latLngs)
        // The end marker is added only in onTraceAnimationFinish, which means it appears about
        // 5000 ms after the line starts drawing.
        aMap?.addTraceOverlay(options, object : TraceAnimationListener {
            override fun onTraceAnimationFinish() {
                val startOptions = MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(resources, R.mipmap.ic_location_2)))
                val markerOptions = startOptions.extraInfo(Bundle().apply { putBoolean("is_start", false) }).position(latLngs.last())
                aMap?.addOverlay(markerOptions)
            }

            override fun onTraceAnimationUpdate(p0: Int) {

            }

            override fun onTraceUpdatePosition(p0: LatLng?) {

            }
        })
        // The start marker is added at once, without waiting for the animation.
        val startOptions = MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(resources, R.mipmap.ic_location_1)))
        val startMarkerOptions = startOptions.extraInfo(Bundle().apply { putBoolean("is_start", true) }).position(latLngs.first())
        aMap?.addOverlay(startMarkerOptions)
        // The listener returns true only for markers that carry extraInfo, which are the two added
        // here. Other marker clicks are not reported as handled.
        aMap?.setOnMarkerClickListener {
            val extraInfo = it.extraInfo
            if (extraInfo != null) {
                val isStart = extraInfo.getBoolean("is_start")
                val format = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)
                val itemView = LayoutInflater.from(this).inflate(R.layout.item_user_location, null)
                // The flag chooses the label text, the background and the point the window is
                // anchored to: the first point for the start and the last point for the end.
                val latLng = if (isStart) {
                    itemView.findViewById<TextView>(R.id.telephone).text = "起点 ${try {
                        format.format(startTimeValue)
                    } catch (e: Exception) {
                        ""
                    }}"
                    itemView.findViewById<TextView>(R.id.telephone).setBackgroundResource(R.drawable.ic_label_1)
                    latLngs.first()
                } else {
                    itemView.findViewById<TextView>(R.id.telephone).text = "终点 ${try {
                        format.format(endTimeValue)
                    } catch (e: Exception) {
                        ""
                    }}"
                    itemView.findViewById<TextView>(R.id.telephone).setBackgroundResource(R.drawable.ic_label_2)
                    latLngs.last()
                }
                // The negative y offset lifts the window above the marker icon.
                aMap?.showInfoWindow(InfoWindow(itemView, latLng, -140))
            }
            it.extraInfo != null
        }
    }

    /**
     * Each lifecycle callback is forwarded to the MapView, which needs them to pause, resume and
     * release its rendering.
     */
    override fun onResume() {
        super.onResume()
        findViewById<MapView>(R.id.mapView)?.onResume()
    }

    override fun onPause() {
        super.onPause()
        findViewById<MapView>(R.id.mapView)?.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        findViewById<MapView>(R.id.mapView)?.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        findViewById<MapView>(R.id.mapView)?.onSaveInstanceState(outState)
    }

}
