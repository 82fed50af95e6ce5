package com.renlalio.baselibrary.bean.ad

/** 广告来源，对应配置 ad_origin 中以 "_" 分隔的名字 */
enum class AdOrigin {
    gdt, toutiao
}
