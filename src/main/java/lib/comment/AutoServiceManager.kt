/*
 * ServiceLoader runs once, on the first call; the first registered implementation, or null, is
 * cached after that.
 */
package lib.comment

import java.util.ServiceLoader
import lib.comment.oaid.XinTongIdentification

/** 查找在 META-INF/services 中注册的实现，没有时为 null */
object AutoServiceManager {
    private val identification by lazy {
        ServiceLoader.load(XinTongIdentification::class.java).firstOrNull()
    }

    fun getXinTongIdentification(): XinTongIdentification? = identification
}
