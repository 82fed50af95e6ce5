// Stand-in for the Umeng push SDK: registration hands back a device token made once on this
// device and kept in its preferences; no push messages arrive.
package com.umeng.message

import android.content.Context
import com.umeng.message.api.UPushRegisterCallback
import java.util.UUID

class PushAgent private constructor(private val context: Context) {
    companion object {
        @JvmStatic
        fun getInstance(context: Context) = PushAgent(context.applicationContext)
    }

    fun register(callback: UPushRegisterCallback) {
        val sp = context.getSharedPreferences("push_agent", Context.MODE_PRIVATE)
        val token = sp.getString("device_token", null)
            ?: UUID.randomUUID().toString().replace("-", "").also { sp.edit().putString("device_token", it).apply() }
        callback.onSuccess(token)
    }
}
