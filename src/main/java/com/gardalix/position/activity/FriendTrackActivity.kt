/*
 * Shows one friend's location track on a map for a chosen time range and lets the user change that
 * range. The friend arrives as JSON in the launching Intent, optionally with start and end times
 * in milliseconds. onCreate sets the range, and once the map reports ready, updateTrack asks
 * FriendTrackViewModel for the points and passes the usable ones to drawTrack. The two time fields
 * correct each other through their setters, so the end must be set before the start. Date and time
 * pickers run in sequence through chooseDate and write back into those fields, and an empty result
 * opens a dialog offering an invitation link.
 */
package com.gardalix.position.activity

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.gardalix.position.R
import com.gardalix.position.bean.PathBean
import com.gardalix.position.fragment.DatePickerFragment
import com.gardalix.position.fragment.TimePickerFragment
import com.gardalix.position.model.FriendTrackViewModel
import com.gardalix.position.model.MyViewModel
import com.google.gson.Gson
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.wz.location.map.model.Marker
import com.wz.location.map.model.MarkerOptions
import com.wz.location.map.model.PolylineOptions
import com.wz.location.map.view.WZMap
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.MyDialog
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.dialog.loaddialog.LoadingDialog
import com.renlalio.baselibrary.utils.longToast
import com.renlalio.baselibrary.utils.toast
import kotlinx.android.synthetic.main.activity_friend_track_new.*
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

class FriendTrackActivity : AppCompatActivity(R.layout.activity_friend_track_new) {

    /**
     * Travels through Gson as a JSON string in the Intent extra, so its property names are the
     * JSON keys.
     */
    data class FriendInfo(
        val friendId: Int,
        val remark: String,
        val phone: String,
        val address: String,
        val time: String
    )

    companion object {
        private const val FRIEND_INFO_KEY = "friend_key"
        private const val START_TIME_KEY = "start_time_k"
        private const val END_TIME_KEY = "end_time_k"
        /**
         * With no range extras, onCreate falls back to the 24 hours up to now.
         */
        fun getIntent(context: Context, friend: FriendInfo): Intent {
            val mIntent = Intent(context, FriendTrackActivity::class.java)
            mIntent.putExtra(FRIEND_INFO_KEY, Gson().toJson(friend))
            return mIntent
        }
        /**
         * Times are epoch milliseconds. onCreate uses them only if the end is positive and earlier
         * than now; otherwise it uses the last 24 hours.
         */
        fun getIntent(context: Context, friend: FriendInfo, startTime: Long, endTime: Long): Intent {
            val mIntent = Intent(context, FriendTrackActivity::class.java)
            mIntent.putExtra(FRIEND_INFO_KEY, Gson().toJson(friend))
            mIntent.putExtra(START_TIME_KEY, startTime)
            mIntent.putExtra(END_TIME_KEY, endTime)
            return mIntent
        }
    }

    /**
     * A missing extra or malformed JSON gives null. The title and address then stay empty and
     * updateTrack sends no request.
     */
    private val friend: FriendInfo? by lazy {
        try {
            Gson().fromJson<FriendInfo>(intent.getStringExtra(FRIEND_INFO_KEY), FriendInfo::class.java)
        } catch (exception: Exception) {
            null
        }
    }

    private val friendTrackViewModel by lazy { ViewModelProvider(this).get(FriendTrackViewModel::class.java) }
    private val timePickerDialog: TimePickerFragment by lazy { TimePickerFragment() }
    private var startTimeValue = 0L
        set(value) {
            // Clamps the start to at least one hour before the current end. For example, an end of
            // 10:00 and a chosen start of 09:30 gives 09:00. Because this reads endTimeValue, the
            // end must already be set.
            field = if (value > endTimeValue - TimeUnit.HOURS.toMillis(1)) {
                longToast("选择的开始时间必须小于结束时间一小时，已自动设为结束时间前一小时。")
                endTimeValue - TimeUnit.HOURS.toMillis(1)
            } else {
                value
            }
            // The display shows minutes only, so seconds in the stored value are not visible.
            startTimeText?.text = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(field)
        }

    private var endTimeValue = 0L
        set(value) {
            // The end falls back to the current time if it is not after the start or lies in the
            // future. While startTimeValue is still 0, as in onCreate, only the future check can
            // apply.
            field = when {
                value <= startTimeValue -> {
                    longToast("选择的结束时间必须大于开始时间，已自动设为当前时间。")
                    System.currentTimeMillis()
                }
                value > System.currentTimeMillis() -> {
                    longToast("选择的结束时间必须小于等于当前时间，已自动设为当前时间。")
                    System.currentTimeMillis()
                }
                else -> {
                    value
                }
            }
            endTimeText?.text = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(field)
        }

    /**
     * Set only in the map-ready callback; until then the safe calls skip camera moves.
     */
    private var mapboxMap: MapboxMap? = null

    private val myViewModel by lazy { ViewModelProvider(this).get(MyViewModel::class.java) }
    private val loadingDialog by lazy {
        LoadingDialog(this).apply {
            setTitleText("请稍后...")
        }
    }
    /**
     * One Calendar is reused for every pick. Only year through minute are set, so seconds and
     * milliseconds keep the values from when it was first created.
     */
    private val cal by lazy { Calendar.getInstance() }

    private val notTrackDialog by lazy {
        MyDialog(this).apply {
            setTitle("当前时间段没有运动轨迹")
            setContextText("请查看其他时间段，或排查如下原因：\n1、没有在后台运行APP\n2、没有开启定位权限\n3、没有联网")
            // Fetches a share link, then tries to hand it to an explicitly named external share
            // component.
            setConfirmAction {
                loadingDialog.show()
                myViewModel.requestShareLink({
                    loadingDialog.dismiss()
                    val mIntent = Intent()
                    mIntent.component = ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI")
                    mIntent.action = "android.intent.action.SEND"
                    mIntent.putExtra(Intent.EXTRA_TEXT, it)
                    mIntent.putExtra("Kdescription", it)
                    try {
                        startActivity(mIntent)
                    } catch (exception: Exception) {
                        // Reached when that component cannot be started, for example when it is
                        // not installed.
                        startActivity(AddFriendsActivity.getIntent(this@FriendTrackActivity, true))
                    }

                }, {
                    loadingDialog.dismiss()
                    toast(it)
                })
            }
            setCancelText("知道了")
            setConfirmText("去邀请")
        }
    }

    // 地图上的覆盖物
    private val markers = arrayListOf<Marker>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must exist before initListener runs, since chooseDate reads this lateinit picker.
        datePickerDialog = DatePickerFragment()

        findViewById<TextView>(R.id.titleText).text = friend?.remark
        findViewById<TextView>(R.id.lastAddress).text = friend?.address?.let { "最后位置:" + it }

        val startTimeExtra = intent?.getLongExtra(START_TIME_KEY, -1L) ?: -1L
        val endTimeExtra = intent?.getLongExtra(END_TIME_KEY, -1L) ?: -1L
        // Extras are used only when the end is positive and already past and the start lies from 1
        // up to just before the end. endTimeValue is still 0 here, so the extra comparison holds
        // for any positive start. Otherwise the range is the 24 hours up to now. The end is always
        // assigned first because the start setter clamps against it.
        if (endTimeExtra > 0 && endTimeExtra < System.currentTimeMillis()) {
            if (startTimeExtra in 1 until endTimeExtra && startTimeExtra > endTimeValue - TimeUnit.HOURS.toMillis(1)) {
                endTimeValue = endTimeExtra
                startTimeValue = startTimeExtra
            } else {
                endTimeValue = System.currentTimeMillis()
                startTimeValue = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)
            }
        } else {
            endTimeValue = System.currentTimeMillis()
            startTimeValue = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)
        }

        // The first track request waits for the map, so drawTrack has a MapboxMap to move.
        wzMap.setMapReadyListener {
            mapboxMap = wzMap.getMapboxMap()
            updateTrack()
        }
        initListener()
    }

    override fun onStart() {
        super.onStart()
        // The map view's lifecycle calls mirror the activity's, here and in the overrides below.
        wzMap?.onStart()
    }

    override fun onResume() {
        super.onResume()
        wzMap?.onResume()
    }

    override fun onPause() {
        super.onPause()
        wzMap?.onPause()
    }

    override fun onStop() {
        super.onStop()
        wzMap?.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        wzMap?.onDestroy()
    }

    private fun initListener() {

        goBack.setOnClickListener { finish() }

        startTimeText.setOnClickListener {
            try {
                // chooseDate returns at once. The setter runs later from the time picker's
                // callback, and its clamping applies at that point.
                chooseDate {
                    startTimeValue = it
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        endTimeText.setOnClickListener {
            try {
                chooseDate {
                    endTimeValue = it
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        getTrackBtn.setOnClickListener { updateTrack() }
    }

    private lateinit var datePickerDialog: DatePickerFragment

    private fun updateTrack() {
        // Without a logged-in user nothing is requested, and the time controls stay enabled.
        val myInfo = UserInfo2.getUserInfo()
        if (myInfo == null) {
            toast("未登录，请先登录。")
            return
        }
        // Controls stay disabled while a request runs and are re-enabled in both the success and
        // failure callbacks.
        startTime.isEnabled = false
        endTime.isEnabled = false
        friend?.let { friendInfo ->
            friendTrackViewModel.requestTrack(
                myInfo.user_id,
                friendInfo.friendId,
                startTimeValue,
                endTimeValue,
                { pathList ->
                    startTime.isEnabled = true
                    endTime.isEnabled = true
                    // Points with an unparseable coordinate, or with both at 0, are dropped. A point
                    // with only one zero coordinate is kept.
                    drawTrack(pathList.filter {
                        val latitude = it.latitude.toDoubleOrNull()
                        val longitude = it.longitude.toDoubleOrNull()
                        latitude != null && longitude != null && (latitude != 0.0 || longitude != 0.0)
                    })
                    // Reads the unfiltered list, so the last point counts even if its coordinates
                    // were dropped from the drawing.
                    pathList.lastOrNull()?.getCreateTime().let {
                        // it 毫秒
                        if (it == null) {
                            findViewById<TextView>(R.id.lastOnline).text = "最近在线时间: 未知"
                        } else {
                            // A negative difference also falls below one minute. Otherwise whole
                            // days, hours and minutes are shown, skipping zero parts. For example,
                            // 90,061,000 ms is 1 day, 1 hour, 1 minute and 1 second and gives
                            // 1天1时1分前; exactly two hours gives 2时前.
                            val last = System.currentTimeMillis() - it
                            if (last < 60 * 1000) {
                                findViewById<TextView>(R.id.lastOnline).text = "最近在线时间:1分钟内"
                            } else {
                                val day = TimeUnit.DAYS.toMillis(1)
                                val hour = TimeUnit.HOURS.toMillis(1)
                                val minute = TimeUnit.MINUTES.toMillis(1)
                                val d = last / day
                                val h = last % day / hour
                                val m = last % day % hour / minute
                                val buffer = StringBuffer()
                                if (d != 0L) {
                                    buffer.append("${d}天")
                                }
                                if (h != 0L) {
                                    buffer.append("${h}时")
                                }
                                if (m != 0L) {
                                    buffer.append("${m}分")
                                }
                                buffer.append("前")
                                findViewById<TextView>(R.id.lastOnline).text = "最近在线时间: $buffer"
                            }
                        }
                    }
                }, {
                    startTime.isEnabled = true
                    endTime.isEnabled = true
                }
            )
        }
    }

    private fun chooseDate(timeCall: (Long) -> Unit) {
        // Showing is posted to the main thread, and isAdded keeps a second tap from adding the
        // picker twice.
        BaseConstant.mainHandler.post {
            if (!datePickerDialog.isAdded) {
                datePickerDialog.show(supportFragmentManager, null)
            }
        }
        // Each call replaces this listener, so only the latest caller's timeCall gets the result.
        // The date callback opens the time picker, and only the time callback completes the pick.
        datePickerDialog.onDateSetListener = { year, month, day ->
            BaseConstant.mainHandler.post {
                if (!timePickerDialog.isAdded) {
                    timePickerDialog.show(supportFragmentManager, null)
                }
            }
            timePickerDialog.onTimeSetListener = { hour, minute ->
                cal.apply {
                    set(Calendar.YEAR, year)
                    set(Calendar.MONTH, month)
                    set(Calendar.DAY_OF_MONTH, day)
                    set(Calendar.HOUR_OF_DAY, hour)
                    set(Calendar.MINUTE, minute)
                    timeCall(timeInMillis)
                }
            }
        }
    }

    private fun drawTrack(pathBeans: List<PathBean>) {
        if (pathBeans.isEmpty()) {
            notTrackDialog.show()
            return
        }

        // 画线
        if (pathBeans.size == 1) {
            pathBeans.first().run {
                val update = CameraUpdateFactory.newLatLngZoom(
                    LatLng(
                        this.latitude.toDouble(),
                        this.longitude.toDouble()
                    ), 15.0
                )
                mapboxMap?.moveCamera(update)
            }
            toast("只查询到一条记录无法绘制轨迹")
            return
        }
        val latLngBounds = LatLngBounds.Builder()
            .includes(
                pathBeans.map {
                    LatLng(
                        it.latitude.toDouble(),
                        it.longitude.toDouble()
                    )
                }
            ).build()
        // Fits all points with 100 px padding, then zooms out two more levels to leave room around
        // the track.
        val update = CameraUpdateFactory.newLatLngBounds(latLngBounds, 100)
        mapboxMap?.moveCamera(update)
        mapboxMap?.moveCamera(CameraUpdateFactory.zoomBy(-2.0))

        // Earlier markers are removed before new ones are added.
        markers.forEach { it.remove() }
        markers.clear()
        // The colour is ARGB, a semi-transparent red.
        val polylineOptions = PolylineOptions()
            .addAll(
                pathBeans.map { com.wz.location.map.model.LatLng(it.latitude.toDouble(), it.longitude.toDouble()) }
            ).color(0xAAFF0000.toInt()).width(10f)
        wzMap.addPolyline(polylineOptions)

        val simpleDateFormat = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)

        // 终点
        val startLatLng = pathBeans.run {
            this.first().run {
                com.wz.location.map.model.LatLng(
                    this.latitude.toDouble(),
                    this.longitude.toDouble()
                )
            }
        }
        val lastLatLng = pathBeans.run {
            this.last().run {
                com.wz.location.map.model.LatLng(
                    this.latitude.toDouble(),
                    this.longitude.toDouble()
                )
            }
        }
        // Marker titles show the selected range's end and start times, not the times stored on the
        // points.
        val lastMarkerOptions = MarkerOptions()
            .position(lastLatLng)
            .icon(BitmapFactory.decodeResource(resources, R.mipmap.ic_location_2))
            .title("终点 ${simpleDateFormat.format(endTimeValue)}")
        // Opens the info window at once and keeps the marker in markers, so the next draw removes
        // it.
        wzMap.addMarker(lastMarkerOptions).apply {
            showInfoWindow()
            markers.add(this)
        }
        wzMap?.addMarker(lastMarkerOptions)?.let(markers::add)

        // 起点
        val startMarkerOptions = MarkerOptions()
            .position(startLatLng)
            .icon(BitmapFactory.decodeResource(resources, R.mipmap.ic_location_1))
            .title("起点 ${simpleDateFormat.format(startTimeValue)}")
        wzMap.addMarker(startMarkerOptions).apply {
            showInfoWindow()
            markers.add(this)
        }
        wzMap?.addMarker(startMarkerOptions)?.let(markers::add)

        // Returning true marks the click as handled, and each tap toggles that marker's info
        // window.
        wzMap?.setOnMarkerClickListener {
            if (it?.isInfoWindowShown == true) {
                it.hideInfoWindow()
            } else {
                it?.showInfoWindow()
            }
            true
        }
    }
}
