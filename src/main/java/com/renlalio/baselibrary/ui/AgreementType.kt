package com.renlalio.baselibrary.ui

/** 协议类型：fuwu 为用户服务协议 */
enum class AgreementType {
    fuwu
}
