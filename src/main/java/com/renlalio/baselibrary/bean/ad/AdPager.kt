/*
 * Plain holder of a page's two ad settings, each possibly null.
 */
package com.renlalio.baselibrary.bean.ad

/** 一个页面的广告配置：native_screen 为对话框/开关类配置，spread_screen 为开屏配置 */
class AdPager {
    var native_screen: AdType? = null
    var spread_screen: AdType? = null
}
