/*
 * Holds ad display settings and chooses an ad source by weighted random draw. The names in
 * ad_origin are paired by position with the integer weights in ad_percent.
 */
package com.renlalio.baselibrary.bean.ad

import kotlin.math.min
import kotlin.random.Random

/**
 * 描述：广告数据结构 status 广告总状态 advertisement_count 广告单次广告数量 times
 * 展示次数 change_times 切换图片展示时间
 */
class AdType{
    var status:Boolean = false
    var advertisement_count:Int = 0
    var times:Int = 0
    var change_times:Int = 0

    var advertisement_counts:List<Int>? = null
        private set
    private var ad_origin = "gdt_toutiao"
    private var ad_percent = "0_100"

    /**
     * With the defaults "gdt_toutiao" and "0_100", max is 100 and random falls in 0..99. The
     * running sum after gdt is 0, so gdt never matches, and toutiao always does at sum 100.
     */
    fun randomAdOrigin():AdOrigin{
        val adString = this.ad_origin
        val originStr = adString.split("_").map {AdOrigin.valueOf(it.trim())}
        val percentStr = this.ad_percent
        val intList = percentStr.split("_").map { it.trim().toInt() }
        var sum = 0
        // Entries beyond the shorter list are ignored. The weights must sum above zero, because
        // Random.nextInt needs a positive bound.
        val count = min(originStr.size, intList.size)
        val max = intList.take(count).sum()
        val random = Random.nextInt(max)
        for (i in 0 until count){
            sum += intList[i]
            if (random < sum){
                return originStr[i]
            }
        }
        return originStr.first()
    }

}
