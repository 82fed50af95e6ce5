package lib.comment.oaid

import android.content.Context

/** 信通院 OAID 的获取方式，由 OAID 模块实现并通过 ServiceLoader 注册 */
interface XinTongIdentification {
    suspend fun getOaid(context: Context): String?

    fun loadLibrary()
}
