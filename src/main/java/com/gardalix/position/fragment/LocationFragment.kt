/*
 * Shows the user and their friends as labelled markers on a map, with a horizontal card list of
 * the same friend data, and keeps the newest location fix in shared preferences. onViewCreated
 * starts the map view, wires the card list and calls initListener, which observes the friend list
 * and location updates. Both observers call drawFriendsLocation, or defer it through
 * mapReadyOkAction until the map reports ready. The companion stores each fix as JSON plus a
 * timestamp and copies it into HomeViewModel.myselfUserBean. The map view gets every lifecycle
 * call forwarded from the fragment.
 */
package com.gardalix.position.fragment

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.location.LocationManager
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.gardalix.position.R
import com.gardalix.position.activity.AddFriendsActivity
import com.gardalix.position.activity.HomeActivity
import com.gardalix.position.adapter.LocationPagerAdapter2
import com.gardalix.position.bean.MyLocation
import com.gardalix.position.model.HomeViewModel
import com.gardalix.position.service.LocationUpdateService
import com.gardalix.position.toSeeFriendTrack
import com.google.gson.Gson
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.wayz.location.WzLocation
import com.wz.location.map.model.Marker
import com.wz.location.map.model.MarkerOptions
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.utils.SPUtil
import com.renlalio.baselibrary.utils.dp2Px
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.baselibrary.utils.requestPermission
import com.renlalio.baselibrary.utils.toast
import kotlinx.android.synthetic.main.fragment_location_new.*
import java.text.SimpleDateFormat
import java.util.Locale

class LocationFragment : Fragment(R.layout.fragment_location_new) {
    companion object {
        /**
         * SPUtil keys: the first holds a MyLocation serialized as JSON, the second the save time
         * in epoch milliseconds.
         */
        private const val LAST_LOCATION_KEY = "last_location_k"
        private const val LAST_LOCATION_TIME_KEY = "last_location_time_k"

        /**
         * One Gson instance is shared by the companion functions and is built on first use.
         */
        private val gson: Gson by lazy { Gson() }

        /**
         * The cache is written first, then the timestamp, then the shared user bean. A null
         * address is replaced by the same fallback text in both the cache and the bean.
         */
        fun updateLastLocation(location: WzLocation) {
            iLog(location.address, "更新地址")
            MyLocation(
                location.latitude,
                location.longitude,
                location.address ?: "未知"
            )
                .let { gson.toJson(it) }
                .also { SPUtil.getInstance().putString(LAST_LOCATION_KEY, it) }
            // This records when the fix was saved, not the time the fix was taken.
            SPUtil.getInstance().putLong(LAST_LOCATION_TIME_KEY, System.currentTimeMillis())
            HomeViewModel.myselfUserBean.apply {
                // The pattern is year-month-day, then hours:minutes:seconds on the 24-hour clock.
                this.create_time =
                    SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(System.currentTimeMillis())
                this.place_str = location.address ?: "未知"
                this.latitude = location.latitude.toString()
                this.longitude = location.longitude.toString()
            }
        }

        /**
         * Any exception while parsing the cached JSON is logged and turned into a null result, so
         * callers only have to handle null.
         */
        fun getLastLocation(): MyLocation? {
            return try {
                gson.fromJson(
                    SPUtil.getInstance().getString(LAST_LOCATION_KEY),
                    MyLocation::class.java
                )
            } catch (e: Exception) {
                eLog("最后位置获取不到", "本地缓存")
                null
            }
        }

        /**
         * If no time was ever saved, the current time is returned, so a missing entry reads as a
         * fresh fix.
         */
        fun getLastLocationTime(): Long = SPUtil.getInstance()
            .getLong(LAST_LOCATION_TIME_KEY, System.currentTimeMillis())
    }

    /**
     * Starts with no items; the userDataModel observer fills it.
     */
    private val locationPagerAdapter2 = LocationPagerAdapter2(emptyList())

    /**
     * The adapter hands this view over through myLocationView, so it stays null until that card is
     * bound.
     */
    private var currentLocation: TextView? = null
    private var currentLocationValue: WzLocation? = null

    /**
     * Only the last deferred action is kept, and it runs when the map-ready listener fires.
     */
    private var mapReadyOkAction: (() -> Unit)? = null
    private var isReady = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The map view has to get onCreate before the other lifecycle calls that the overrides
        // below forward.
        wzMap.onCreate(savedInstanceState)
        wzMap.setMapReadyListener {
            isReady = true
            mapReadyOkAction?.invoke()
        }

        locationViewPager2.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        locationViewPager2.adapter = locationPagerAdapter2

        initListener()
        // The sthInfo view is visible only for these two channel values.
        if (BaseConstant.channel == "_huawei" || BaseConstant.channel == "_xiaomi") {
            sthInfo.isVisible = true
        } else {
            sthInfo.isVisible = false
        }
    }

    private fun initListener() {
        // Every emission refreshes the cards, then redraws the markers now or once the map is
        // ready.
        HomeViewModel.userDataModel.observe(viewLifecycleOwner) {
            locationPagerAdapter2.setData(it)
            if (isReady) {
                drawFriendsLocation()
            } else {
                mapReadyOkAction = {
                    drawFriendsLocation()
                }
            }
        }
        myLocation.setOnClickListener {
            // Only coarse permission is checked, but both location permissions are requested; the
            // click stops there until permission is granted.
            if (ContextCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                activity?.requestPermission(
                    arrayOf(
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ), "当前无定位权限，无法在地图上标记您的位置，是否允许应用申请定位权限？",
                    HomeActivity.REQUEST_LOCATION_CODE
                )
                return@setOnClickListener
            }
            it.isSelected = true
            // A cached location wins over waiting for a live fix. If mapboxMap is still null, the
            // safe call skips the camera move.
            val lastLocation = getLastLocation()
            if (lastLocation != null) {
                wzMap.mapboxMap?.moveCamera(
                    CameraUpdateFactory.newLatLng(
                        LatLng(
                            lastLocation.latitude,
                            lastLocation.longitude
                        )
                    )
                )
            } else {
                val locationManager =
                    requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager
                // With no cached location, an enabled GPS provider gets only a toast, and a
                // disabled one opens a dialog that offers the system location settings.
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    toast("获取位置信息失败，请稍后再试")
                } else {
                    AlertDialog.Builder(requireContext())
                        .setTitle("提示")
                        .setMessage(
                            "定位服务未开启，无法定位，是否允许应用前往设置页面开启定位服务?"
                        )
                        .setPositiveButton("允许") { _, _ ->
                            val viewIntent = Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                            // The settings screen is started from the activity, so HomeActivity
                            // receives the result under REQUEST_LOCATION_CODE.
                            requireActivity().startActivityForResult(viewIntent, HomeActivity.REQUEST_LOCATION_CODE)
                        }
                        .setNegativeButton("不允许") { _, _ ->

                        }
                        .show()
                }
            }
        }
        addFriendEn.setOnClickListener {
            startActivity(
                Intent(
                    requireContext(),
                    AddFriendsActivity::class.java
                )
            )
        }
        // Each fix is stored, written to the cache and shown on the card. Only the first fix
        // centres the camera, then the markers are redrawn or deferred.
        LocationUpdateService.observe(viewLifecycleOwner) {
            iLog("latitude:${it.latitude},longitude:${it.longitude},address:${it.address}", "设置地图位置")
            currentLocationValue = it
            updateLastLocation(it)
            currentLocation?.text = it.address ?: "未知"
            if (isFirstLocation) {
                wzMap.mapboxMap?.moveCamera(
                    CameraUpdateFactory.newLatLng(
                        LatLng(
                            it.latitude,
                            it.longitude
                        )
                    )
                )
                isFirstLocation = false
            }
            if (isReady) {
                drawFriendsLocation()
            } else {
                mapReadyOkAction = {
                    drawFriendsLocation()
                }
            }
        }
        locationPagerAdapter2.toSeeAction = {
            requireActivity().toSeeFriendTrack(it)
        }
        locationPagerAdapter2.addFriendsAction = {
            startActivity(
                Intent(
                    requireContext(),
                    AddFriendsActivity::class.java
                )
            )
        }
        // Runs when the adapter binds the card that shows the user's own location.
        locationPagerAdapter2.myLocationView = {
            currentLocation = it
            val checkSelfPermission =
                ContextCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            if (checkSelfPermission != PackageManager.PERMISSION_GRANTED) {
                currentLocation?.text = "未获得位置权限,点击前去开启位置权限"
                // Permission is checked again on click, because it may have been granted after the
                // card was bound.
                currentLocation?.setOnClickListener {
                    if (ContextCompat.checkSelfPermission(
                            requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        (requireActivity() as? HomeActivity)?.requestPermission()
                    }
                }
            }
        }
    }

    private var isFirstLocation = true

    /**
     * Addresses from the last drawn friend list, used to skip redraws.
     */
    private val oldFriends = ArrayList<String>()

    /**
     * Forces the first draw even for an empty list, because containsAll on an empty list is true.
     */
    private var isFirst = true

    /**
     * The markers currently on the map, removed before each redraw.
     */
    private val markers = ArrayList<Marker>()

    fun drawFriendsLocation() {
        val friends = HomeViewModel.userDataModel.value ?: emptyList()
        val addresses = friends.map { it.address }
        // With old addresses [a, b], a new list [a] is skipped after the first draw, while [a, c]
        // replaces the stored list and redraws. A moved friend whose address string is unchanged
        // does not trigger a redraw.
        if (oldFriends.containsAll(addresses)) {
            if (!isFirst) {
                return
            }
        } else {
            oldFriends.clear()
            oldFriends.addAll(addresses)
        }
        isFirst = false
        markers.forEach {
            it.remove()
        }
        markers.clear()
        // The base icons are decoded once per draw. Each marker then draws on its own mutable
        // ARGB_8888 copy, so labels never land on a shared bitmap.
        val myLocation =
            BitmapFactory.decodeResource(resources, R.mipmap.ic_location_1)
        val friendLocation =
            BitmapFactory.decodeResource(resources, R.mipmap.ic_location_2)
        // Dark text, 9 dp high, centred on the x coordinate given to drawText.
        val paint = Paint().apply {
            color = Color.parseColor("#FF101010")
            textSize = 9f.dp2Px()
            textAlign = Paint.Align.CENTER
        }
        friends.forEach { user ->
            val latLng = user.latitude.toDouble() to user.longitude.toDouble()
            val original = if (user == HomeViewModel.myselfUserBean) {
                myLocation
            } else {
                friendLocation
            }.copy(Bitmap.Config.ARGB_8888, true)
            val originalHeight = original.height
            val canvas = Canvas(original)
            // The baseline sits at 47 percent of the icon height, for example 47 px on a 100 px
            // icon.
            val baseLineY: Float = originalHeight * 47 / 100f
            val content = if (user == HomeViewModel.myselfUserBean) {
                "我"
            } else {
                // First character of the remark, followed by up to two more leading digits
                val builder = java.lang.StringBuilder()
                var i = 0
                var remark = user.remark[i]
                builder.append(remark)
                // Traces: "123abc" gives "123"; "12a4" gives "12", since the loop stops at the
                // first non-digit; "a123" gives "a", because the loop needs the current character
                // to be a digit.
                while (builder.length < 3 && remark in '0'..'9' && i + 1 < user.remark.length) {
                    i++
                    remark = user.remark[i]
                    if (remark in '0'..'9') {
                        builder.append(remark)
                    }
                }
                builder.toString()
            }
            canvas.drawText(
                content,
                original.width / 2f,
                baseLineY,
                paint
            )
            // The marker title is the full remark, shown in the info window, while the icon
            // carries the short label.
            val markerOptions = MarkerOptions().title(user.remark).position(
                com.wz.location.map.model.LatLng(
                    latLng.first,
                    latLng.second
                )
            ).icon(original)
            // Each info window is opened as soon as its marker is added, and the marker is kept so
            // the next redraw can remove it.
            wzMap.addMarker(markerOptions).also { marker ->
                marker.showInfoWindow()
                markers.add(marker)
            }
        }
        // The listener is set again on each draw. A click toggles the info window, and returning
        // true marks the click as handled.
        wzMap.setOnMarkerClickListener {
            if (it?.isInfoWindowShown == true) {
                it.hideInfoWindow()

            } else {
                it?.showInfoWindow()
            }
            true
        }
    }

    override fun onStart() {
        super.onStart()
        // Calls go to the map view from the synthetic layout property.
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
        wzMap.onStop()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        wzMap.onLowMemory()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The map stores its own state in the fragment's bundle, which comes back through onCreate
        // in onViewCreated.
        wzMap?.onSaveInstanceState(outState)
    }

    // The map goes with its view, while the view can still be looked up.
    override fun onDestroyView() {
        wzMap.onDestroy()
        super.onDestroyView()
    }

}
