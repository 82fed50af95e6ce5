/*
 * Shows a permission-setup screen whose buttons send the user to the system request for exemption
 * from battery optimization, to a device auto-start settings page, and to a location permission
 * request. In onCreate, the location row is hidden when coarse location is already granted, and
 * the auto-start row is hidden for one build channel. When the location request returns, the
 * location update service is started if coarse location is granted by then.
 */
package com.gardalix.position.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.gardalix.position.R
import com.gardalix.position.SelfStartingUtil
import com.gardalix.position.service.LocationUpdateService
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.utils.requestPermission
import com.renlalio.baselibrary.utils.toast

class SetPermissionActivity : AppCompatActivity(R.layout.activity_set_permission_new) {

    companion object {
        /**
         * Request code passed to requestPermission. onRequestPermissionsResult matches it to tell
         * this request's result apart from any other.
         */
        private const val REQUEST_LOCATION_CODE = 921
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val manager = getSystemService(POWER_SERVICE) as PowerManager
        findViewById<TextView>(R.id.batteryWhite).setOnClickListener {
            // isIgnoringBatteryOptimizations and ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS exist
            // only from API 23, so older devices just get a "not supported" toast.
            if (Build.VERSION.SDK_INT >= 23) {
                if (!manager.isIgnoringBatteryOptimizations(packageName)) {
                    val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                    // The package URI names which app the system dialog asks to exempt.
                    intent.data = Uri.parse("package:$packageName")
                    startActivity(intent)
                } else {
                    toast("当前已处于白名单中无需设置")
                }
            } else {
                toast("暂不支持")
            }
        }
        findViewById<TextView>(R.id.selfStartingBtn).setOnClickListener {
            val intent = SelfStartingUtil.getAutoStartSettingIntent(this)
            // When the helper has no settings intent for this device, the click does nothing.
            if(intent == null) return@setOnClickListener
            startActivity(intent)
        }
        findViewById<TextView>(R.id.seeCourse).setOnClickListener {

        }
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
           findViewById<RelativeLayout>(R.id.option4).visibility = View.GONE
        }
        // Rows are hidden only when BaseConstant.channel exactly equals this string. Any other
        // channel value keeps option3 visible.
        if(BaseConstant.channel == "_xiaomi"){
            findViewById<RelativeLayout>(R.id.option3).visibility = View.GONE
        }

        findViewById<TextView>(R.id.locationPermissionBtn).setOnClickListener {
            requestPermission(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),"应用需要申请定位权限，用于您查看轨迹信息，是否去申请？", REQUEST_LOCATION_CODE)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if(requestCode == REQUEST_LOCATION_CODE){
             // The service is started only when coarse location is granted at this moment. With a
             // denial, nothing happens and the screen stays as it is.
             if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
                 LocationUpdateService.startOneSelf(this)
             }
        }
    }

}
