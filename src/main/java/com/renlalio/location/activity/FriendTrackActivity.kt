/*
 * Shows one friend's movement track on a map for a chosen time range, and the friend's last online
 * time and last address. The caller builds the launch intent through the companion, which passes
 * the friend as JSON; onCreate sets up the views and the default range of the past 24 hours, then
 * loads the track at once. The two time setters keep the range valid, and the pickers write to
 * them through chooseDate. Each query disables the time fields until the view model calls back,
 * filters the points, fits the map to them and draws an animated trace with start and end markers.
 */
package com.renlalio.location.activity

import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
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
import com.baidu.mapapi.model.LatLngBounds
import com.google.gson.Gson
import com.gyf.immersionbar.ImmersionBar
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.MyDialog
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.dialog.loaddialog.LoadingDialog
import com.renlalio.baselibrary.utils.longToast
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.R
import com.renlalio.location.bean.PathBean
import com.renlalio.location.fragment.DatePickerFragment
import com.renlalio.location.fragment.TimePickerFragment
import com.renlalio.location.model.FriendTrackViewModel
import com.renlalio.location.model.MyViewModel
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

class FriendTrackActivity : AppCompatActivity(R.layout.activity_friend_track_new) {

    /**
     * Decoded lazily from the JSON extra written by getIntent; malformed JSON is caught and gives
     * null, and a missing extra also ends up null, so every later use goes through a null-safe
     * call.
     */
    private val friend : FriendInfo? by lazy {
        val json = intent.getStringExtra(FRIEND_INFO_KEY)
        val gson = Gson()
        try {
            gson.fromJson(json,FriendInfo::class.java)
        } catch (e: Exception) {
            null
        }
    }

    private lateinit var datePickerDialog : DatePickerFragment
    private val friendTrackViewModel : FriendTrackViewModel by lazy {
        ViewModelProvider(this).get(FriendTrackViewModel::class.java)
    }
    internal val timePickerDialog : TimePickerFragment by lazy {
        TimePickerFragment()
    }
    internal val myViewModel: MyViewModel by lazy {
        ViewModelProvider(this).get(MyViewModel::class.java)
    }
    internal val loadingDialog : LoadingDialog by lazy {
        LoadingDialog(this).apply {
            setTitleText("请稍后...")
        }
    }
    /**
     * Shared by every picker round in chooseDate, so fields the pickers do not set, such as
     * seconds and milliseconds, keep whatever this instance already holds.
     */
    internal val cal : Calendar by lazy {
        Calendar.getInstance()
    }

    /**
     * Shown by drawTrack when a query leaves no usable points; its confirm button opens
     * InviteActivity.
     */
    private val notTrackDialog : MyDialog by lazy {
        MyDialog(this).apply {
            setTitle("当前时间段没有运动轨迹")
            setContextText("请查看其他时间段，或排查如下原因：\n1、没有在后台运行APP\n2、没有开启定位权限\n3、没有联网")
            setConfirmAction {
                startActivity(Intent(this@FriendTrackActivity, InviteActivity::class.java))
            }
            setCancelText("知道了")
            setConfirmText("去邀请")
        }
    }

    /**
     * Both bounds are epoch milliseconds and start at 0 until onCreate sets them; they are sent to
     * the query and also shown in the marker info windows.
     */
    private var startTimeValue : Long = 0
    private var endTimeValue : Long = 0
    private var aMap : BaiduMap? = null
    private var valueAnimator : ValueAnimator? = null

    /**
     * Keeps the start at least one hour before the current end. For example, with the end at
     * 12:00, picking 11:30 shows a long toast and stores 11:00 instead. Because it reads
     * endTimeValue, the end must be set first.
     */
    private fun setStartTimeValue(value: Long) {
        var value1 = value
        if (value1 > endTimeValue - TimeUnit.HOURS.toMillis(1)) {
            longToast("选择的开始时间必须小于结束时间一小时，已自动设为结束时间前一小时。")
            value1 = (endTimeValue - TimeUnit.HOURS.toMillis(1))
        }
        startTimeValue = value1
        findViewById<TextView>(R.id.startTimeText)?.let {
            it.text = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(startTimeValue)
        }
    }

    /**
     * A value at or before the start, or later than now, is replaced by the current time with a
     * toast. The first check compares against startTimeValue, which is still 0 during the first
     * call from onCreate, so the current time passes unchanged there.
     */
    private fun setEndTimeValue(value: Long) {
        var value1 = value
        if (value1 <= startTimeValue) {
            longToast("选择的结束时间必须大于开始时间，已自动设为当前时间。")
            value1 = (System.currentTimeMillis())
        } else if (value1 > System.currentTimeMillis()) {
            longToast("选择的结束时间必须小于等于当前时间，已自动设为当前时间。")
            value1 = (System.currentTimeMillis())
        }
        endTimeValue = value1
        findViewById<TextView>(R.id.endTimeText)?.let {
            it.text = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(endTimeValue)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersionBar.with(this).statusBarDarkFont(true).init()
        findViewById<ImageView>(R.id.goBack).setOnClickListener {
            finish()
        }
        // The MapView needs its own lifecycle calls; the overrides at the end of the class forward
        // the rest.
        findViewById<MapView>(R.id.mapView).onCreate(this,savedInstanceState)
        datePickerDialog = DatePickerFragment()
        findViewById<TextView>(R.id.titleText).text = friend?.remark
        val lastTime : Date? = friend?.time?.let {
            if (it.isEmpty()) null else SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.CHINA).parse(it)
        }
        if (lastTime == null) {
            findViewById<TextView>(R.id.lastOnline).text = ""
        } else {
            // Builds today's midnight plus 1 ms to decide whether the last online time falls
            // before today.
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = System.currentTimeMillis()
            calendar[Calendar.HOUR_OF_DAY] = 0
            calendar[Calendar.MINUTE] = 0
            calendar[Calendar.SECOND] = 0
            calendar[Calendar.MILLISECOND] = 1
            // Before today, the full date and time is shown. Today, a gap of 0 to 60 minutes is
            // shown as whole minutes; for example, 25.5 minutes ago gives 25 and "25 minutes ago",
            // and under a minute gives 0 and the "within one minute" text. Any other gap shows
            // only HH:mm, including a future time, whose gap is negative.
            if (calendar.timeInMillis > lastTime.time) {
                findViewById<TextView>(R.id.lastOnline).text = "最后在线时间:${SimpleDateFormat("yyyy-MM-dd HH:mm",
                    Locale.CHINA).format(lastTime)}"
            } else {
                val delay = System.currentTimeMillis() - lastTime.time
                val dt = TimeUnit.HOURS.toMillis(1)
                findViewById<TextView>(R.id.lastOnline).text = if (delay in 0..dt) {
                    (delay / 1000 / 60).let {
                        "最后在线时间:${if (it == 0L) "一分钟内" else "${it}分钟前"}"
                    }
                } else "最后在线时间:${SimpleDateFormat("HH:mm",Locale.CHINA).format(lastTime)}"
            }
        }
        findViewById<TextView>(R.id.lastAddress).text = friend?.address?.let { "最后位置:$it" }
        aMap = findViewById<MapView>(R.id.mapView).map
        initListener()
        // The end must be set before the start, because setStartTimeValue clamps against
        // endTimeValue. With the end at now, now minus 24 hours is well below the one-hour limit,
        // so it is kept.
        setEndTimeValue(System.currentTimeMillis())
        val t = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)
        setStartTimeValue(t)
        upDataTrack()
    }

    /**
     * Each time field opens the date-then-time picker and sends the result through its clamping
     * setter; the button runs the query again with the current range.
     */
    private fun initListener() {
        findViewById<TextView>(R.id.startTimeText).setOnClickListener {
            try {
                chooseDate {
                    setStartTimeValue(it)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        findViewById<TextView>(R.id.endTimeText).setOnClickListener {
            try {
                chooseDate {
                    setEndTimeValue(it)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        findViewById<TextView>(R.id.getTrackBtn).setOnClickListener {
            upDataTrack()
        }
    }

    /**
     * Returns at once with a toast when no user is logged in. Otherwise it disables both time
     * fields so the range can't change while the request runs. Both the success and the failure
     * callback enable them again.
     */
    private fun upDataTrack() {
        val userID = UserInfo2.getUserInfo()?.user_id ?: run {
            toast("未登录，请先登录。")
            return
        }
        arrayOf(findViewById<TextView>(R.id.startTimeText),
        findViewById<TextView>(R.id.endTimeText)).forEach {
            it.isEnabled = false
        }
        friend?.let {
            friendTrackViewModel.apply {
                requestAddFriends(userID,it.friendId,startTimeValue,endTimeValue,{ data ->
                    arrayOf(findViewById<TextView>(R.id.startTimeText),
                        findViewById<TextView>(R.id.endTimeText)).forEach {view ->
                        view.isEnabled = true
                    }
                    // Drop points where both coordinates are zero, or either is unparsable
                    val points = data.filter { b ->
                        val latitude = b.latitude.toDoubleOrNull()
                        val longitude = b.longitude.toDoubleOrNull()
                        latitude != null && longitude != null && (latitude != 0.0 || longitude != 0.0)
                    }
                    // The map is refocused only when points are left; drawTrack still runs on an
                    // empty list, so it can show the no-track dialog.
                    if (points.isNotEmpty()) moveMapFocus(points.map { b -> LatLng(b.latitude.toDouble(), b.longitude.toDouble()) })
                    drawTrack(points)
                },{ _ ->
                    arrayOf(findViewById<TextView>(R.id.startTimeText),
                        findViewById<TextView>(R.id.endTimeText)).forEach {view ->
                        view.isEnabled = true
                    }
                })
            }
        }

    }

    /**
     * The work is posted to the main handler, and the isAdded check stops a second date dialog
     * from opening while one is showing. Choosing a date then opens the time picker, and only when
     * a time is also set does timeCall get the combined epoch millis from cal.
     */
    private fun chooseDate(timeCall : (Long) -> Unit)  {
        BaseConstant.mainHandler.post {
            if (!datePickerDialog.isAdded) {
                datePickerDialog.show(supportFragmentManager,null)
                datePickerDialog.apply {
                    setOnDateSetListener { year, month, day ->
                        timePickerDialog.show(supportFragmentManager,null)
                        timePickerDialog.setOnTimeSetListener { hour, minute ->
                            cal.apply {
                                set(Calendar.YEAR,year)
                                set(Calendar.MONTH,month)
                                set(Calendar.DAY_OF_MONTH,day)
                                set(Calendar.HOUR_OF_DAY,hour)
                                set(Calendar.MINUTE,minute)
                            }
                            timeCall(cal.timeInMillis)
                        }
                    }
                }
            }
        }
    }

    /**
     * Hides the my-location layer, fits the camera to the bounds of all points, then zooms in two
     * levels from the fitted zoom; for example, a fitted zoom of 12 becomes 14.
     */
    private fun moveMapFocus(points : List<LatLng>) {
        aMap?.let {
            it.setMyLocationEnabled(false)
            val mapStateBuilder = MapStatus.Builder()
            it.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(LatLngBounds.Builder()
                    .include(points)
                    .build()))
            var zoom = it.mapStatus.zoom + 2f
            // A zoom at or below the map minimum is raised to the minimum; the negated comparison
            // also catches NaN, because any comparison with NaN is false.
            if (!(zoom > it.minZoomLevel)) {
                zoom = it.minZoomLevel
            }
            mapStateBuilder.zoom(zoom)
            it.setMapStatus(MapStatusUpdateFactory.newMapStatus(mapStateBuilder.build()))
        }
    }

    private fun drawTrack(data : List<PathBean>) {
        if (data.isEmpty()) {
            notTrackDialog.show()
        } else {
            // The track and markers of an earlier query are cleared first.
            aMap?.clear()
            // The line is drawn by a linear animation over 5000 ms through the points in list
            // order, so the list order is the order of travel.
            val lineOptions = TraceOptions().apply {
                animationTime(5000)
                animate(true)
                animationType(TraceOptions.TraceAnimateType.TraceOverlayAnimationEasingCurveLinear)
                color(-1426128896)
                width(10)
                points(
                    data.map {
                        LatLng(it.latitude.toDouble(), it.longitude.toDouble())
                    }
                )
            }
            // Start and end are the first and last kept points; both markers and info windows
            // anchor to them.
            val start = data.first().let {
                LatLng(it.latitude.toDouble(), it.longitude.toDouble())
            }
            val end = data.last().let {
                LatLng(it.latitude.toDouble(), it.longitude.toDouble())
            }
            aMap?.addTraceOverlay(lineOptions,object : TraceAnimationListener {
                override fun onTraceAnimationUpdate(percent: Int) { }
                override fun onTraceUpdatePosition(position: LatLng) { }
                // The end marker is added only after the animation finishes, so the end point
                // appears when the line reaches it; the start marker below is added right away.
                override fun onTraceAnimationFinish() {
                    MarkerOptions().apply {
                        icon(BitmapDescriptorFactory.fromBitmap(
                            BitmapFactory.decodeResource(
                                resources, R.mipmap.ic_location_2)))
                        // The is_start flag in the marker's extra info is what the click listener
                        // reads to tell the two markers apart.
                        val bundle = Bundle()
                        bundle.putBoolean("is_start",false)
                        extraInfo(bundle)
                        position(end)
                    }.let {
                        aMap?.addOverlay(it)
                    }
                }
            })
            MarkerOptions().apply {
                icon(BitmapDescriptorFactory.fromBitmap(
                    BitmapFactory.decodeResource(
                        resources, R.mipmap.ic_location_1)))
                val bundle = Bundle()
                bundle.putBoolean("is_start",true)
                extraInfo(bundle)
                position(start)
            }.let {
                aMap?.addOverlay(it)
            }
            // The info window shows the queried range's start or end time, not a timestamp of the
            // point itself, and is placed 140 pixels above the marker. The listener returns true
            // only for markers that carry extra info, and so handles the click itself.
            aMap?.setOnMarkerClickListener {
                val info = it.extraInfo?.let { extra ->
                    val isStart = extra.getBoolean("is_start")
                    val formatter = SimpleDateFormat("MM-dd HH:mm",Locale.CHINA)
                    InfoWindow(LayoutInflater.from(this@FriendTrackActivity).inflate(R.layout.item_user_location,null).apply {
                        if (isStart) {
                            findViewById<TextView>(R.id.telephone).apply {
                                text = "起点 ${try { formatter.format(startTimeValue) } catch (_: Exception) {""}}"
                                setBackgroundResource(R.drawable.ic_label_1)
                            }
                        } else {
                            findViewById<TextView>(R.id.telephone).apply {
                                text = "终点 ${try { formatter.format(endTimeValue) } catch (_: Exception) {""}}"
                                setBackgroundResource(R.drawable.ic_label_2)
                            }
                        }
                    },if (isStart) start else end,-140).also { window ->
                        aMap?.showInfoWindow(window)
                    }
                }
                info != null
            }
        }
    }

    /**
     * These overrides forward the activity lifecycle to the MapView; each lookup is null-safe, so
     * a missing view skips the call.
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
        valueAnimator?.cancel()
        findViewById<MapView>(R.id.mapView)?.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        findViewById<MapView>(R.id.mapView)?.onSaveInstanceState(outState)
    }

    /**
     * Carried between activities as JSON, so its field names are the keys that getIntent writes
     * and the lazy friend property reads.
     */
    data class FriendInfo(
        val friendId : Int,
        val remark : String,
        val phone : String,
        val address : String,
        val time : String
    )

    companion object {

        private const val FRIEND_INFO_KEY = "friend_key"

        /**
         * Packs the friend into the extra under FRIEND_INFO_KEY; the activity's lazy friend
         * property reads it back with the same key.
         */
        fun getIntent(context: Context, friend: FriendInfo) =
            Intent(context, FriendTrackActivity::class.java).apply {
                putExtra(FRIEND_INFO_KEY, Gson().toJson(friend))
            }
    }

}
