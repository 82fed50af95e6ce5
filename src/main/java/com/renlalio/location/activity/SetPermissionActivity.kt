/*
 * Shows shortcuts for the settings that background location depends on: exemption from battery
 * optimization, the auto-start settings screen, and the location permission. In onCreate it wires
 * each button, and it hides option rows that are already satisfied or are hidden for the build
 * channel. The location request uses REQUEST_LOCATION_CODE. When that result arrives,
 * LocationUpdateService is started if coarse location is granted.
 */
package com.renlalio.location.activity

import android.Manifest
import android.content.Context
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

import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.utils.requestPermission
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.R
import com.renlalio.location.SelfStartingUtil
import com.renlalio.location.service.LocationUpdateService

class SetPermissionActivity : AppCompatActivity(R.layout.activity_set_permission_new) {

    companion object{
        private const val REQUEST_LOCATION_CODE = 921
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager

        findViewById<TextView>(R.id.batteryWhite).setOnClickListener { _ ->

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                // The system exemption dialog opens only when the app is not yet exempt. Otherwise
                // a toast is shown.
                if(!powerManager.isIgnoringBatteryOptimizations(this@SetPermissionActivity.packageName)){
                    //未在白名单
                    val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                    // The package URI tells the system which app the exemption request is for.
                    intent.data = Uri.parse("package:${packageName}")
                    startActivity(intent)
                }else{
                    toast("当前已处于白名单中无需设置")
                }
            }else{
                toast("暂不支持")
            }

        }

        findViewById<TextView>(R.id.selfStartingBtn).setOnClickListener { _->
            SelfStartingUtil.getAutoStartSettingIntent(this)?.run {
                startActivity(this)
            }
        }

        findViewById<TextView>(R.id.seeCourse).setOnClickListener { _ ->

        }

        // option4 is hidden once coarse location is already granted.
        if(ContextCompat.checkSelfPermission(this@SetPermissionActivity,Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            findViewById<RelativeLayout>(R.id.option4).visibility = View.GONE
        }

        // option3 is hidden only for builds whose channel equals this exact string.
        if(BaseConstant.channel == "_xiaomi"){
            findViewById<RelativeLayout>(R.id.option3).visibility = View.GONE
        }

        // The rationale text and the request code go to requestPermission, and the result comes
        // back in onRequestPermissionsResult under the same code.
        findViewById<TextView>(R.id.locationPermissionBtn).setOnClickListener { _ ->
            requestPermission(this@SetPermissionActivity,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                "应用需要申请定位权限，用于您查看轨迹信息，是否去申请？",
                REQUEST_LOCATION_CODE)
        }

    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Other request codes are ignored.
        when(requestCode){
            REQUEST_LOCATION_CODE -> {
                // This checks coarse location, even though fine location was requested, before
                // starting the service.
                if (ContextCompat.checkSelfPermission(
                        this@SetPermissionActivity,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED) {
                    LocationUpdateService.startOneSelf(this@SetPermissionActivity)
                }
            }
        }
    }

}
