/*
 * Groups the fixed choices for a simulated incoming call: ring tone, recorded voice line and
 * delay. Each choice pairs a display title with an asset file name or a delay in seconds.
 */
package com.gardalix.position.media

object CallPhoneVoice {
    enum class Ring(val title: String, val assetsName: String) {
        /**
         * Its empty asset name would make MediaPlayerWrapper.play fail to open a file and report
         * onError.
         */
        notRing("无铃声", ""),
        /**
         * Titles and file names are offset by one: default plays 铃声1.mp3, ring1 plays 铃声2.mp3.
         */
        default("默认铃声", "铃声1.mp3"),
        ring1("铃声1", "铃声2.mp3"),
        ring2("铃声2", "铃声3.mp3"),
        ring3("铃声3", "铃声4.mp3"),
    }

    enum class VoiceContent(val title: String, val assetsName: String) {
        voiceCotent1("亲爱的，定位发我一下", "亲爱的定位发我一下.mp3"),
        voiceCotent2("你大概几点到", "你大概几点到.mp3"),
        voiceCotent3("宝宝，你现在到哪儿了？ ", "宝宝你现在到哪儿了.mp3"),
        voiceCotent4("我就在楼下等你啊", "我就在楼下等你啊.mp3"),
        voiceCotent5("我就在路口等你啊", "我就在路口等你啊.mp3"),
        voiceCotent6("车牌号发我一下，我在你下车的地方等你", "车牌号发我一下我在你下车的地方等你.mp3"),
    }

    enum class DelayTime(val title: String, val time: Int, val des: String) {
        immediately("立即来电", 0, "立即来电"),
        delay1("延迟5秒", 5, "5秒后来电"),
        delay2("延迟30秒", 30, "30秒后来电"),
        delay3("延迟1分钟", 60, "1分钟后来电"),
    }
}
