/*
 * Shows a Baidu map with markers for the user and friends beside a horizontal list of friend
 * cards, and keeps the device's latest position both on the map and in shared preferences.
 * onViewCreated creates the MapView, applies the initial map status, wires the adapter and then
 * registers observers. Friend data refreshes the cards and markers. Each location update from
 * LocationUpdateService is cached through updateLastLocation, pushed to the map's location layer
 * and followed by a marker redraw. The companion object holds the persisted last-location helpers,
 * callable without a fragment instance.
 */
package com.renlalio.location.fragment

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.baidu.location.BDLocation
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.InfoWindow
import com.baidu.mapapi.map.MapStatus
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.MapView
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.map.MyLocationData
import com.baidu.mapapi.map.Overlay
import com.baidu.mapapi.model.LatLng
import com.google.gson.Gson
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.utils.SPUtil
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.location.R
import com.renlalio.location.activity.AddFriendsActivity
import com.renlalio.location.activity.HomeActivity
import com.renlalio.location.adapter.LocationPagerAdapter2
import com.renlalio.location.bean.MyLocation
import com.renlalio.location.model.HomeViewModel
import com.renlalio.location.service.LocationUpdateService
import com.renlalio.location.toSeeFriendTrack
import java.text.SimpleDateFormat
import java.util.Locale

class LocationFragment : Fragment(R.layout.fragment_location_new) {
    /**
     * Map controller taken from the MapView in onViewCreated; it is null if the view lookup fails,
     * so every map call below goes through a null-safe call.
     */
    private var aMap: BaiduMap? = null
    private val locationPagerAdapter2 = LocationPagerAdapter2(emptyList())
    /**
     * Cleared after the first location update, so the camera centers on the user once; later
     * updates move only the location dot and leave the camera where the user panned it.
     */
    private var isFirstLocation = true
    /**
     * Address label handed over by the adapter through setMyLocationView; until the adapter binds
     * it, location updates reach only the map.
     */
    private var currentLocation: TextView? = null
    private var currentLocationValue: BDLocation? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // MapView must get onCreate before getMap and before the onResume/onPause forwarding
        // further down.
        requireView().findViewById<MapView>(R.id.mapView)?.onCreate(requireContext(), savedInstanceState)
        aMap = requireView().findViewById<MapView>(R.id.mapView)?.getMap()
        initMapSetting()
        // The list scrolls horizontally; the adapter starts empty and is filled by the friends
        // observer.
        requireView().findViewById<RecyclerView>(R.id.locationViewPager2).layoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.locationViewPager2).adapter = locationPagerAdapter2
        initListener()
        // The info label is shown only when the build channel constant equals this one value, and
        // hidden otherwise.
        if(BaseConstant.channel == "_huawei"){
            requireView().findViewById<TextView>(R.id.sthInfo).visibility = View.VISIBLE
        }else{
            requireView().findViewById<TextView>(R.id.sthInfo).visibility = View.GONE
        }
    }


    private fun initListener() {
        // Observers are bound to viewLifecycleOwner, so they stop when the view, and with it the
        // MapView, is destroyed.
        HomeViewModel.userDataModel.observe(viewLifecycleOwner) { friends ->
            locationPagerAdapter2.setData(friends)
            drawFriendsLocation()
        }
        requireView().findViewById<ImageView>(R.id.myLocation).setOnClickListener {
            // Recenters on the cached position, not the live one; when getLastLocation returns
            // null the click does nothing.
            getLastLocation()?.apply {
                val mapStatusUpdate = MapStatusUpdateFactory.newLatLng(LatLng(latitude, longitude))
                aMap?.setMapStatus(mapStatusUpdate)
            }
        }
        requireView().findViewById<ImageView>(R.id.addFriendEn).setOnClickListener {
            startActivity(Intent(requireContext(), AddFriendsActivity::class.java))
        }
        LocationUpdateService.observe(viewLifecycleOwner) { location ->
            iLog("latitude:${location.latitude},longitude:${location.longitude},address:${location.address.address}", "设置地图位置")
            currentLocationValue = location
            // Persisting here lets the recenter button and the next initMapSetting see this fix.
            updateLastLocation(location)
            currentLocation?.text = location.address?.address ?: "未知"
            val myLocation = MyLocationData.Builder()
                .accuracy(location.radius)
                .direction(location.direction)
                .latitude(location.latitude)
                .longitude(location.longitude)
                .build()
            // Feeds the map's location layer with the accuracy radius and direction taken straight
            // from the fix.
            aMap?.setMyLocationData(myLocation)
            // 将地图状态更新为您当前位置的位置
            if (isFirstLocation) {
                val mapStatusUpdate = MapStatusUpdateFactory.newLatLng(LatLng(location.latitude, location.longitude))
                aMap?.setMapStatus(mapStatusUpdate)
                isFirstLocation = false
            }
            // Asks for a redraw on every fix; drawFriendsLocation skips it unless the friends'
            // addresses changed.
            drawFriendsLocation()
        }
        locationPagerAdapter2.setToSeeAction { friend ->
            requireActivity().toSeeFriendTrack(friend)
        }
        locationPagerAdapter2.setAddFriendsAction {
            startActivity(Intent(requireContext(), AddFriendsActivity::class.java))
        }
        locationPagerAdapter2.setMyLocationView { myLocation ->
            currentLocation = myLocation
            // Only without coarse location permission is the label replaced by a prompt and made
            // clickable; otherwise it keeps the text the location observer writes.
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                currentLocation?.text = "未获得位置权限,点击前去开启位置权限"
                currentLocation?.setOnClickListener {
                    // Checked again on click because permission may have been granted since
                    // binding; the request is delegated to HomeActivity and skipped when the host
                    // is another activity.
                    if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        val requestPermission = requireActivity() as? HomeActivity
                        requestPermission?.requestPermission()
                    }
                }
            }
        }
    }
    /**
     * True until the first draw, so the first call draws even when the address list matches the
     * cache.
     */
    private var isFirst = true
    /**
     * Addresses of the last drawn friend list, used to decide whether to redraw.
     */
    private val oldFriends = mutableListOf<String>()

    /**
     * 在地图上绘制好友位置标记
     */
    private fun drawFriendsLocation() {
        val friends = HomeViewModel.userDataModel.value ?: emptyList()
        val addressList = friends.map { it.address }
        // Example: with [A,B] drawn, a new list [A] passes containsAll and returns after the first
        // draw; [A,C] fails it, the cache becomes [A,C] and markers are rebuilt. Only addresses
        // are compared, so changed coordinates under the same address do not trigger a redraw.
        if(oldFriends.containsAll(addressList)){
            if(!isFirst) return
        }else{
            oldFriends.clear()
            oldFriends.addAll(addressList)
        }
        isFirst = false
        aMap?.clear()
        // Filled in the same order as friends; the click listener set below captures this list and
        // friends and maps a marker back to its friend by index, replacing the listener from the
        // previous draw.
        val markers = mutableListOf<Overlay>()
        friends.forEach { friend ->
            val latLng = LatLng(friend.latitude.toDouble(), friend.longitude.toDouble())
            val markerOptions = MarkerOptions()
                .icon(
                    BitmapDescriptorFactory.fromBitmap(
                    BitmapFactory.decodeResource(
                        resources,
                        if (friend.isOneSelf) R.mipmap.ic_location_1 else R.mipmap.ic_location_2
                    )
                ))
                .position(latLng)
            val marker = aMap?.addOverlay(markerOptions)
            marker?.let {
                markers.add(it)
            }
        }
        // 添加标记点击事件监听器
        aMap?.setOnMarkerClickListener { clickedMarker ->
            // 查找点击的标记在 markers 列表中的索引
            val index = markers.indexOf(clickedMarker)
            // 确保找到了点击的标记
            if (index in friends.indices) {
                // 通过索引获取对应的好友信息
                val clickedFriend = friends[index]

                // 处理点击事件，这里以显示信息窗口为例
                val infoWindowView = LayoutInflater.from(requireContext()).inflate(R.layout.item_user_location, null)

                // The label shows the friend's remark on a background that also depends on
                // isOneSelf.
                infoWindowView.findViewById<TextView>(R.id.telephone).apply {
                    text = clickedFriend.remark
                    if(clickedFriend.isOneSelf){
                        setBackgroundResource(R.drawable.ic_label_1)
                    }else{
                        setBackgroundResource(R.drawable.ic_label_2)
                    }
                }

                // The last argument is the info window's vertical offset from the friend's
                // position.
                val infoWindow = InfoWindow(infoWindowView, LatLng(clickedFriend.latitude.toDouble(),clickedFriend.longitude.toDouble()), -140)
                aMap?.showInfoWindow(infoWindow)

                // True marks the click as handled; a marker not found in the list falls through to
                // false, leaving it to the map's default handling.
                return@setOnMarkerClickListener true
            }

            false
        }
    }

    private fun  initMapSetting(){
        aMap?.let {
            // Keeps the SDK's location layer off; setMyLocationData is still called by the
            // location observer.
            it.isMyLocationEnabled = false
            val mapStatusBuilder = MapStatus.Builder()
            // 设置默认缩放级别
            mapStatusBuilder.zoom(18f)
            //设置起始位置
            getLastLocation()?.apply {
                // The cached position is applied first, then a status built with only the zoom of
                // 18.
                val mapStatusUpdate = MapStatusUpdateFactory.newLatLng(LatLng(latitude, longitude))
                aMap?.setMapStatus(mapStatusUpdate)
            }
            // 应用地图状态设置
            it.setMapStatus(MapStatusUpdateFactory.newMapStatus(mapStatusBuilder.build()))
        }
    }



    override fun onResume() {
        super.onResume()
        requireView().findViewById<MapView>(R.id.mapView)?.onResume()
    }

    override fun onPause() {
        super.onPause()
        requireView().findViewById<MapView>(R.id.mapView)?.onPause()
    }

    /**
     * Forwarded so the MapView releases its resources together with the fragment's view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        requireView().findViewById<MapView>(R.id.mapView)?.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // view? is used because state can be saved when no view exists.
        view?.findViewById<MapView>(R.id.mapView)?.onSaveInstanceState(outState)
    }
    companion object {
        private const val LAST_LOCATION_KEY = "last_location_k"
        private const val LAST_LOCATION_TIME_KEY = "last_location_time_k"
        /**
         * One Gson instance, created on first use, serves both save and load.
         */
        private val gson by lazy { Gson() }

        /**
         * 上次位置
         */
        fun updateLastLocation(bdLocation: BDLocation) {
            iLog(bdLocation.address.address, "更新地址")
            // Stored as JSON with latitude, longitude and address; a missing address becomes a
            // placeholder text.
            val myLocation = MyLocation(bdLocation.latitude, bdLocation.longitude, bdLocation.address?.address?:"未知")
            SPUtil.instance.putString(LAST_LOCATION_KEY, gson.toJson(myLocation))
            // Save time in epoch milliseconds, read back by getLastLocationTime.
            SPUtil.instance.putLong(LAST_LOCATION_TIME_KEY, System.currentTimeMillis())
            // Mirrors the same fix into the shared self entry in HomeViewModel, with the time
            // formatted as yyyy-MM-dd HH:mm:ss and the coordinates as strings.
            HomeViewModel.myselfUserBean.create_time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(System.currentTimeMillis())
            HomeViewModel.myselfUserBean.place_str = bdLocation.address?.address?:"未知"
            HomeViewModel.myselfUserBean.latitude = bdLocation.latitude.toString()
            HomeViewModel.myselfUserBean.longitude = bdLocation.longitude.toString()
        }

        fun getLastLocation(): MyLocation? {
            // Any exception thrown while reading or parsing is logged and turned into null, so
            // callers only need a null check.
            return try {
                gson.fromJson(
                    SPUtil.instance.getString(LAST_LOCATION_KEY),
                    MyLocation::class.java
                )
            }catch (e: Exception){
                eLog("最后位置获取不到", "本地缓存")
                null
            }
        }

        fun getLastLocationTime(): Long {
            // Falls back to the current time when nothing was saved, so callers get the present
            // moment rather than zero.
            return SPUtil.instance.getLong(LAST_LOCATION_TIME_KEY, System.currentTimeMillis())
        }
    }
}
