/*
 * Shows an about screen filled from the app's own installed package data: its version name, its
 * label and its launcher icon, all read once in onCreate.
 */
package com.renlalio.baselibrary

import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class AboutActivity:AppCompatActivity(R.layout.activity_about) {
    override fun onCreate(savedInstanceState: Bundle?) {
        // This must run first, because the layout id given to the constructor is set as content
        // here and the findViewById calls below need it.
        super.onCreate(savedInstanceState)
        packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA).apply {
            findViewById<TextView>(R.id.version).text = versionName
            findViewById<TextView>(R.id.appName)
                .text = this@AboutActivity.applicationInfo.loadLabel(packageManager)
            findViewById<ImageView>(R.id.iv_icon)
                .setImageDrawable(this@AboutActivity.applicationInfo.loadIcon(packageManager))
        }
    }
}
