/*
 * Picks an Intent that opens an auto-start settings screen. The mapped component is used only if
 * some activity resolves it; otherwise the app's details page is tried. Null comes back when
 * neither resolves, so callers must check before starting it.
 */
package com.gardalix.position

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

/** 各厂商的自启动设置页面，找不到时打开应用详情页 */
object SelfStartingUtil {
    private val autoStartComponents = mapOf(
        "huawei" to ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
        "honor" to ComponentName("com.hihonor.systemmanager", "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
        "xiaomi" to ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
        "oppo" to ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
        "vivo" to ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity")
    )

    fun getAutoStartSettingIntent(context: Context): Intent? {
        // Lowercasing makes the lookup independent of how the manufacturer string is cased. An
        // unmapped manufacturer gives a null component and goes straight to the fallback.
        val component = autoStartComponents[Build.MANUFACTURER.lowercase()]
        val intent = component?.let { Intent().setComponent(it) }
        if (intent != null && intent.resolveActivity(context.packageManager) != null) return intent
        return Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))
            .takeIf { it.resolveActivity(context.packageManager) != null }
    }
}
