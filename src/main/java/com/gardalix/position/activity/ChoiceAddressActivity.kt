/*
 * Lets the user pick a place on a map and returns it to the caller as a result Intent. The city
 * box and cityName are kept in step both ways, and cityName starts from the first location fix.
 * Typing in the search box runs a place search for that keyword in cityName and shows the hits in
 * a drop-down list. Tapping a hit stores it and moves the camera to it, and the seek bar sets a
 * radius. Submit then puts name, longitude, latitude and radius into extras that the companion
 * getters read back, and every lifecycle callback is passed on to the map view after super.
 */
package com.gardalix.position.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.SeekBar

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.gardalix.position.R
import com.gardalix.position.fragment.LocationFragment
import com.gardalix.position.service.LocationUpdateService
import com.lorlelor.findlocation.wzpoi.SearchPoiApi
import com.wz.location.map.extend.kAnimateCamera
import com.renlalio.baselibrary.adapter.BaseViewHolder
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.wzpoi.SearchPoiResult

import kotlinx.android.synthetic.main.activity_choice_address.*
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@SuppressLint("SetTextI18n")
class ChoiceAddressActivity : AppCompatActivity(R.layout.activity_choice_address) {

    /**
     * Keeps its own copy of the results, so setData swaps the whole list and redraws every row.
     * While itemClickAction is null, taps on rows do nothing.
     */
    class TipTextAdapter : RecyclerView.Adapter<BaseViewHolder>() {
        private val listData = ArrayList<SearchPoiResult>()
        var itemClickAction: ((SearchPoiResult) -> Unit)? = null

        fun setData(list: List<SearchPoiResult>) {
            listData.clear()
            listData.addAll(list)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_tip_inputtext, parent, false)
            return BaseViewHolder(view)
        }

        override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
            val data = listData[position]
            holder.setText(R.id.tipInputText, data.name.toString())
            // The listener is set again on each bind and captures this row's result, so a recycled
            // view never keeps the previous row's click target.
            holder.itemView.setOnClickListener {
                itemClickAction?.invoke(data)
            }
        }

        override fun getItemCount(): Int {
            return listData.size
        }

    }

    /**
     * The city that search uses. The location observer, the city box and search all read or write
     * it.
     */
    val cityName = MutableLiveData<String>()
    val tipListLiveData = MutableLiveData<List<SearchPoiResult>>()
    /**
     * Stays null until a hit is tapped, and submit refuses to return a result until then.
     */
    private val choiceResultLiveData = MutableLiveData<SearchPoiResult>()
    /**
     * The radius in metres. It runs from 100 at progress 0 to 1000 at progress 100 and is returned
     * under DISTANCE_KEY.
     */
    private var resultRange = 100

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The map view needs onCreate with the saved state before the listeners below are set on
        // it.
        wzMap.onCreate(savedInstanceState)
        wzMap.setMapReadyListener {
            LocationUpdateService.observe(this) {
                // Only the first location fix fills the city and moves the camera. Typing cannot
                // set an empty value here (the cityNameEt watcher skips it), so later fixes never
                // overwrite a city the user entered.
                if (cityName.value.isNullOrEmpty()) {
                    cityName.value = it.city
                    wzMap.kAnimateCamera(it.longitude, it.latitude)
                }
            }
        }
        cityNameEt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                if (!s.isNullOrEmpty()) {
                    // The equality check stops a loop: setText in the cityName observer fires this
                    // watcher again, and the same text must not be written back into cityName.
                    if (cityName.value.toString() != (s.toString())) {
                        cityName.value = s.toString()
                    }
                }
            }
        })
        // Text is only written when it differs, so text the user typed is not set again, which
        // would reset the caret and fire the watcher once more.
        cityName.observe(this) {
            if (it != cityNameEt.text.toString()) {
                cityNameEt.setText(it)
            }
        }
        initListener()
        inputTipRecyclerView.layoutManager = LinearLayoutManager(this)
        val adapter = TipTextAdapter()
        inputTipRecyclerView.adapter = adapter
        // A null or empty list only hides the drop-down. The adapter keeps its old rows until the
        // next non-empty result.
        tipListLiveData.observe(this) {
            if (it.isNullOrEmpty()) {
                inputTipRecyclerView.isVisible = false
            } else {
                inputTipRecyclerView.isVisible = true
                adapter.setData(it)
            }
        }
        // Hides the list and keyboard first, then stores the choice. The choiceResultLiveData
        // observer then moves the camera.
        adapter.itemClickAction = {
            inputTipRecyclerView.isVisible = false
            hideKeyboard()
            choiceResultLiveData.value = it
        }
        choiceResultLiveData.observe(this) {
            val geoPoint = it.geoPoint
            // geoPoint is read as "first,second", and the first part is passed where the first
            // location fix passes longitude.
            val lonLat = geoPoint?.split(",")
            iLog("将地图移动到:${it.geoPoint}")
            if (!lonLat.isNullOrEmpty()) {
                // Zoom 15 is passed here, while the location-fix calls use the default zoom of
                // kAnimateCamera.
                wzMap.kAnimateCamera(lonLat[0].toDouble(), lonLat[1].toDouble(), 15.0)
            }
        }
        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                // Each non-empty edit starts a search through search(), which cancels any earlier
                // one.
                if (s.isNullOrEmpty()) {
                    inputTipRecyclerView.isVisible = false
                } else {
                    search(s.toString())
                }
            }
        })
        // 输入框是回车响应
        searchEditText.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP) {
                // Only the key-up of Enter counts, so one press searches once. Returning true
                // consumes the event.
                hideKeyboard()
                searchEditText?.text?.toString()?.let { search(it) }
                true
            } else {
                false
            }
        }

        myLocation.setOnClickListener {
            gotoMyLocation()
        }
    }

    private fun gotoMyLocation() {
        // Returns quietly when no last location is known, so the button does nothing before the
        // first fix.
        val longitude = LocationFragment.getLastLocation()?.longitude ?: return
        val latitude = LocationFragment.getLastLocation()?.latitude ?: return
        wzMap.kAnimateCamera(longitude, latitude)
    }

    private fun initListener() {
        wzMap.setOnMarkerClickListener {
            // isGone is false while the list is showing. The first marker tap or map touch then
            // only closes the list and is consumed, and the map does not handle it.
            if (!inputTipRecyclerView.isGone) {
                inputTipRecyclerView.isVisible = false
                return@setOnMarkerClickListener true
            }
            return@setOnMarkerClickListener false
        }
        wzMap.setOnTouchListener { v, event ->
            if (!inputTipRecyclerView.isGone) {
                inputTipRecyclerView.isVisible = false
                return@setOnTouchListener true
            }
            return@setOnTouchListener false
        }
        // The first value is rounded down to a hundred: progress 50 gives 100 + 0.5 × 900 = 550,
        // and 550 / 100 × 100 = 500, so it shows "500m".
        resultRange = (100 + (seekBar.progress) / 100.0f * 900).toInt() / 100 * 100
        range.text = "${resultRange}m"
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Drag updates skip the rounding: progress 50 gives 550 and progress 7 gives 100 +
                // 63 = 163.
                resultRange = (100 + (progress) / 100.0f * 900).toInt()
                range.text = "${resultRange}m"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {

            }

        })
        // The geoPoint is split at the comma. Its first part goes out as the longitude string and
        // its second as the latitude string. If geoPoint is null, the screen stays open and no
        // message is shown.
        submit.setOnClickListener {
            val value = choiceResultLiveData.value
            if (value == null) {
                toast("请先选择地址")
                return@setOnClickListener
            }
            val address = value.address
            // This local shadows the cityName property. It holds the name of the hit's address and
            // is used only in the "name(city)" label.
            val cityName = address?.name
            val geoPoint = value.geoPoint
            geoPoint?.split(",")?.let {
                val intent = Intent()
                intent.putExtra(ADDRESS_KEY, "${value.name}(${cityName})")
                intent.putExtra(LONGITUDE_KEY, it[0])
                intent.putExtra(LATITUDE_KEY, it[1])
                intent.putExtra(DISTANCE_KEY, resultRange)
                setResult(RESULT_OK, intent)
                this.finish()
            }
        }
    }

    private fun hideKeyboard() {
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // If no view has focus the token is null. HIDE_NOT_ALWAYS does not close a keyboard that
        // the user opened explicitly.
        inputMethodManager.hideSoftInputFromWindow(currentFocus?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    // Each search cancels the one before, so a slow answer for an older keyword is not shown.
    private var searchJob: Job? = null
    private fun search(keyWord: String) {
        searchJob?.cancel()
        // Running in lifecycleScope also cancels the search when the activity is destroyed.
        searchJob = lifecycleScope.launch {
            val city = cityName.value
            // Only a null city is refused. A city that was filled in once is always sent as it is.
            if (city == null) {
                this@ChoiceAddressActivity.toast("请先输入城市名")
                return@launch
            }
            // A failure shows its message, or the first 50 characters of the stack trace, and logs
            // the full trace. A success with a null list posts an empty list, which hides the
            // drop-down.
            SearchPoiApi.search(keyWord, city).run {
                exceptionOrNull()?.let {
                    this@ChoiceAddressActivity.toast(it.message ?: it.stackTraceToString().take(50))
                    this@launch.eLog(it.stackTraceToString())
                }
                if (isSuccess) {
                    this.getOrNull().apply {
                        tipListLiveData.value = this ?: emptyList()
                    }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        wzMap.onStart()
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
        wzMap.onSaveInstanceState(outState)
    }

    // 销毁地图（生命周期绑定）
    override fun onDestroy() {
        super.onDestroy()
        wzMap?.onDestroy()
    }

    companion object {
        private const val ADDRESS_KEY = "address_k"
        private const val LONGITUDE_KEY = "longitude_k"
        private const val LATITUDE_KEY = "latitude_k"
        private const val DISTANCE_KEY = "distance_k"
        /**
         * The getters read the Intent this screen set as its result. A null Intent or a missing
         * extra gives null.
         */
        fun getAddress(data: Intent?): String? {
            return data?.getStringExtra(ADDRESS_KEY)
        }

        fun getLongitude(data: Intent?): String? {
            return data?.getStringExtra(LONGITUDE_KEY)
        }

        fun getLatitude(data: Intent?): String? {
            return data?.getStringExtra(LATITUDE_KEY)
        }

        /**
         * Falls back to 100 when the Intent or the extra is missing, which matches the smallest
         * radius the seek bar gives.
         */
        fun getDistance(data: Intent?): Int {
            return data?.getIntExtra(DISTANCE_KEY, 100) ?: 100
        }
    }
}
