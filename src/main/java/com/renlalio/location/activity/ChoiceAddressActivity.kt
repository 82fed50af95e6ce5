/*
 * Lets the user pick a place on a Baidu map and returns it to the calling activity as a result.
 * Text typed in the search box is sent to SearchPoiViewModel for suggestions, which appear in a
 * tip list. Choosing a suggestion or pressing Enter runs a POI search, and the results fill
 * ChoiceAddressAdapter. The place picked from that list is marked on the map and kept in
 * poiItemBean, and cityName limits every query to the current city. Submitting puts the chosen
 * place and the SeekBar range into the result Intent, which callers read through the companion's
 * Intent extensions.
 */
package com.renlalio.location.activity

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.MapPoi
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.MapView
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.model.LatLngBounds
import com.baidu.mapapi.search.poi.PoiResult
import com.baidu.mapapi.search.sug.SuggestionResult
import com.renlalio.baselibrary.adapter.BaseViewHolder
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.R
import com.renlalio.location.adapter.ChoiceAddressAdapter
import com.renlalio.location.bean.PoiItemBean
import com.renlalio.location.model.SearchPoiViewModel
import com.renlalio.location.service.LocationUpdateService

class ChoiceAddressActivity : AppCompatActivity(R.layout.activity_choice_address) {

    /**
     * Holds the suggestion rows and hands the tapped SuggestionInfo to itemClickAction; nothing
     * happens on a tap while that action is null.
     */
    class TipTextAdapter : RecyclerView.Adapter<BaseViewHolder>() {

        private val listData = ArrayList<SuggestionResult.SuggestionInfo>()
        var itemClickAction: ((SuggestionResult.SuggestionInfo) -> Unit)? = null

        /**
         * Replaces the whole list and redraws every row, so an empty list clears the tip view.
         */
        fun setData(list: List<SuggestionResult.SuggestionInfo>) {
            listData.clear()
            listData.addAll(list)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
            return BaseViewHolder(
                    LayoutInflater.from(parent.context)
                            .inflate(R.layout.item_tip_inputtext, parent, false)
            )
        }

        override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
            val info = listData[position]
            // District and tag are joined with no separator between them.
            holder.setText(R.id.tipInputText, info.district + info.tag)
            holder.itemView.setOnClickListener {
                itemClickAction?.invoke(info)
            }
        }

        override fun getItemCount(): Int = listData.size
    }


    /**
     * The factory builds the model by reflection and needs a public constructor taking a single
     * Application; getConstructor throws if the model has none.
     */
    private val searchPoiViewModel by lazy {
        ViewModelProvider(this, object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return modelClass.getConstructor(Application::class.java)
                        .newInstance(this@ChoiceAddressActivity.application)
            }
        })[SearchPoiViewModel::class.java]
    }

    /**
     * Resolves on first use, so it must not be touched before super.onCreate has set the content
     * view that holds choseMapView.
     */
    private val aMap: BaiduMap by lazy {
        findViewById<MapView>(R.id.choseMapView).map
    }

    private val choiceAddressAdapter by lazy {
        ChoiceAddressAdapter()
    }

    /**
     * Empty means no city is known yet; it is also the city passed to tip queries and searches.
     */
    private var cityName = ""
    /**
     * Search radius in meters, returned to the caller as the distance extra.
     */
    private var resultRange = 100

    /**
     * Stays null until the user picks a result; submit refuses to finish without it.
     */
    private var poiItemBean: PoiItemBean? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The SDK MapView needs each lifecycle call forwarded, starting here and ending in
        // onDestroy.
        findViewById<MapView>(R.id.choseMapView).onCreate(this, savedInstanceState)
        findViewById<RecyclerView>(R.id.searchRecyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.searchRecyclerView).adapter = choiceAddressAdapter
        initMapSetting(true)
        initListener()

        //搜索建议
        findViewById<RecyclerView>(R.id.inputTipRecyclerView).layoutManager = LinearLayoutManager(this)
        val tipAdapter = TipTextAdapter()
        findViewById<RecyclerView>(R.id.inputTipRecyclerView).adapter = tipAdapter
        // Tapping a suggestion closes the tip list and the keyboard, then runs a full search on
        // the suggestion's key.
        tipAdapter.itemClickAction = { info ->
            findViewById<RecyclerView>(R.id.inputTipRecyclerView).visibility = View.GONE
            hideKeyboard()
            search(info.key)
        }
        // A null or empty tip list hides the view instead of showing an empty list.
        searchPoiViewModel.tipListLiveData.observe(this, { tips ->
            if (tips.isNullOrEmpty()) {
                findViewById<RecyclerView>(R.id.inputTipRecyclerView).visibility = View.GONE
            } else {
                findViewById<RecyclerView>(R.id.inputTipRecyclerView).visibility = View.VISIBLE
                tipAdapter.setData(tips)
            }
        })

        //移动到当前位置
        LocationUpdateService.observe(this) { result ->
            if (cityName.isEmpty()) {
                // Filling cityName here makes only the first fix move the camera; later fixes are
                // ignored, and so is every fix once a search result or a pick has set the city.
                cityName = result.city
                moveCamera(LatLng(result.latitude, result.longitude))
            }
        }

        // On each result the address panel is shown, the POIs become PoiItemBeans, and the map
        // fits bounds that enclose every result's location.
        searchPoiViewModel.setPoiListener(onSearchResult = { result: PoiResult ->
            if (findViewById<LinearLayout>(R.id.addressInfo).visibility != View.VISIBLE) {
                findViewById<LinearLayout>(R.id.addressInfo).visibility = View.VISIBLE
            }
            val arrayList = result.allPoi ?: emptyList()
            choiceAddressAdapter.setData(arrayList.map { PoiItemBean(it.name, it.location, it.city, it.address) })
            arrayList.firstOrNull()?.let {
                // The city of the first POI becomes the scope for later tips and searches.
                cityName = it.city
            }
            aMap?.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(
                    LatLngBounds.Builder().include(arrayList.map { it.location }).build())
            )

            if (arrayList.isEmpty()) {
                toast("没有搜索到结果")
            }
        }, onSearchFailure = {
            toast(it)
        })
    }

    /**
     * Centers the map on the point.
     */
    private fun moveCamera(latLng: LatLng) {
        aMap?.setMapStatus(MapStatusUpdateFactory.newLatLng(latLng))
    }

    private fun initListener() {
        // Both a tap and a touch on the map dismiss the suggestion list.
        aMap?.setOnMapClickListener(object : BaiduMap.OnMapClickListener {
            override fun onMapClick(p0: LatLng?) {
                findViewById<RecyclerView>(R.id.inputTipRecyclerView).visibility = View.GONE
            }

            override fun onMapPoiClick(p0: MapPoi?) {

            }
        })
        aMap?.setOnMapTouchListener {
            findViewById<RecyclerView>(R.id.inputTipRecyclerView).visibility = View.GONE
        }

        findViewById<EditText>(R.id.searchEditText).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            // Non-empty text requests tips for the current city, and they arrive through
            // tipListLiveData; clearing the box only hides the list.
            override fun afterTextChanged(p0: Editable?) {
                if (p0.isNullOrEmpty()) {
                    findViewById<RecyclerView>(R.id.inputTipRecyclerView).visibility = View.GONE
                } else {
                    searchPoiViewModel.inputTipsQuery(p0.toString(), cityName)
                }
            }
        })

        // Enter sends both a down and an up event; only the up event searches and is consumed,
        // while the down event returns false and passes on.
        findViewById<EditText>(R.id.searchEditText).setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP) {
                //先隐藏键盘
                hideKeyboard()
                findViewById<EditText>(R.id.searchEditText)?.text?.toString()?.let { search(it) }
                return@setOnKeyListener true
            }
            return@setOnKeyListener false
        }

        // Turns the my-location layer back on; the camera is not moved here.
        findViewById<ImageView>(R.id.myLocation).setOnClickListener {
            initMapSetting(true)
        }

        // A pick with a null cityName is ignored completely: it is not stored, centered or marked.
        choiceAddressAdapter.poiItemLiveData.observe(this, { poiItem ->
            if (poiItem?.cityName != null) {
                cityName = poiItem.cityName!!
                this@ChoiceAddressActivity.poiItemBean = poiItem
                moveCamera(poiItem.latLng)
                // The marker of an earlier choice is removed, so only the current one shows.
                aMap?.clear()
                aMap?.addOverlay(MarkerOptions().icon(
                        BitmapDescriptorFactory.fromBitmap(
                                BitmapFactory.decodeResource(resources, R.mipmap.ic_location_1))
                ).position(poiItem.latLng))
            }
        })

        //按进度换算搜索范围(米)
        resultRange = (100 + findViewById<SeekBar>(R.id.seekBar).progress / 100f * 900).toInt() / 100 * 100
        // The starting range comes from the SeekBar's initial progress and is rounded down to
        // whole hundreds, so progress 0 gives 100 and progress 50 gives 550, which rounds to 500.
        findViewById<TextView>(R.id.range).text = "${resultRange}m"
        findViewById<SeekBar>(R.id.seekBar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            //进度发生变化时触发
            override fun onProgressChanged(p0: SeekBar?, p1: Int, p2: Boolean) {
                // This path does not round, so dragging to 50 gives 550; progress 100 gives 1000.
                resultRange = (100 + p1 / 100f * 900).toInt()
                findViewById<TextView>(R.id.range).text = "${resultRange}m"
            }

            //按住seekbar时触发
            override fun onStartTrackingTouch(p0: SeekBar?) {

            }

            //放开seekbar时触发
            override fun onStopTrackingTouch(p0: SeekBar?) {

            }

        })


        // The result carries "title(addressDes)", longitude and latitude as strings, and
        // resultRange as an Int.
        findViewById<TextView>(R.id.submit).setOnClickListener {
            if (poiItemBean == null) {
                toast("请先选择地址")
                return@setOnClickListener
            }
            val intent = Intent().apply {
                putExtra(ADDRESS_KEY, poiItemBean!!.let { "${it.title}(${it.addressDes})" })
                putExtra(LONGITUDE_KEY, poiItemBean!!.let { it.latLng.longitude.toString() })
                putExtra(LATITUDE_KEY, poiItemBean!!.let { it.latLng.latitude.toString() })
                putExtra(DISTANCE_KEY, resultRange)
            }
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    /**
     * Uses the focused view's window token; with no focused view the token passed is null.
     */
    private fun hideKeyboard() {
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).let {
            it.hideSoftInputFromWindow(currentFocus?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    /**
     * Before any location fix or result, cityName is still empty when the search is sent.
     */
    private fun search(keyWord: String) {
        searchPoiViewModel.searchAddress(keyWord, cityName)
    }

    /**
     * The default is false, but every call here passes true.
     */
    private fun initMapSetting(locationEnabled: Boolean = false) {
        aMap.isMyLocationEnabled = locationEnabled
    }

    /**
     * Releases the MapView together with the activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        findViewById<MapView>(R.id.choseMapView).onDestroy()
    }

    override fun onResume() {
        super.onResume()
        findViewById<MapView>(R.id.choseMapView).onResume()
    }


    override fun onPause() {
        super.onPause()
        findViewById<MapView>(R.id.choseMapView).onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        findViewById<MapView>(R.id.choseMapView).onSaveInstanceState(outState)
    }

    /**
     * The keys are private, so callers read the result only through these extensions, which accept
     * a null Intent.
     */
    companion object {
        private const val ADDRESS_KEY = "address_k"
        private const val LONGITUDE_KEY = "longitude_k"
        private const val LATITUDE_KEY = "latitude_k"
        private const val DISTANCE_KEY = "distance_k"

        fun Intent?.getAddress(): String? {
            return this?.getStringExtra(ADDRESS_KEY)
        }

        fun Intent?.getLongitude(): String? {
            return this?.getStringExtra(LONGITUDE_KEY)
        }

        fun Intent?.getLatitude(): String? {
            return this?.getStringExtra(LATITUDE_KEY)
        }

        /**
         * With no Intent or no extra it returns 100, the same as the initial resultRange.
         */
        fun Intent?.getDistance(): Int {
            return this?.getIntExtra(DISTANCE_KEY, 100) ?: 100
        }
    }
}
