/*
 * Builds shared objects: a main-thread Handler, the channel name and the Volley queue. The queue's
 * HurlStack passes every URL through serverUrl before connecting.
 */
package com.renlalio.baselibrary

import android.os.Handler
import android.os.Looper
import com.android.volley.RequestQueue
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.Volley
import com.renlalio.mybase.BuildConfig

internal fun createMainHandler() = Handler(Looper.getMainLooper())

/** 渠道即构建的 flavor，如 "_vivo" */
internal fun createChannel(): String = BuildConfig.FLAVOR

/** 所有请求都经由这个队列，它按服务器设置改写地址 */
internal fun createVolley(): RequestQueue =
    Volley.newRequestQueue(BaseConstant.context, HurlStack { serverUrl(it) })

/**
 * 系统属性 server.url（如 http://127.0.0.1:8701）设置时，把请求地址的协议、主机和端口换成它，
 * 路径和参数不变；未设置时原样返回。
 */
fun serverUrl(url: String): String {
    val base = System.getProperty("server.url")?.trimEnd('/')
    if (base.isNullOrBlank()) return url
    // The regex strips only scheme and authority. A URL without a scheme matches nothing and is
    // appended to the base whole.
    return base + url.replaceFirst(Regex("^[a-zA-Z]+://[^/?#]*"), "")
}
