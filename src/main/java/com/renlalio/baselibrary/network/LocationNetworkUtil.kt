/*
 * Builds a Volley form POST and adds it to the shared queue in BaseConstant.volley.
 */
package com.renlalio.baselibrary.network

import com.android.volley.Request
import com.android.volley.toolbox.StringRequest
import com.renlalio.baselibrary.BaseConstant

/**
 * 表单 POST 请求：成功时把响应体交给 successAction，失败时把错误信息交给 errorAction。
 * 返回请求本身，调用方可以取消它。
 */
object LocationNetworkUtil {
    fun sendPostSecret(
        url: String,
        params: Map<String, Any?>,
        successAction: (String) -> Unit,
        errorAction: (String) -> Unit,
        headers: Map<String, String> = emptyMap()
    ): StringRequest {
        // A Volley error may carry no message, so its toString becomes the text.
        val request = object : StringRequest(Method.POST, url, { successAction(it) },
            { errorAction(it.message ?: it.toString()) }) {
            // Values are stringified for the form body: 5 becomes "5", and null becomes an empty
            // string.
            override fun getParams(): Map<String, String> =
                params.mapValues { it.value?.toString() ?: "" }

            override fun getHeaders(): Map<String, String> = headers
        }
        BaseConstant.volley.add(request)
        return request
    }
}
