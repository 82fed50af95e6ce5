/*
 * All fields are nullable, so callers must handle missing data.
 */
package com.renlalio.location.wzpoi

/** 地点搜索结果：名称、所在地址和 "经度,纬度" */
data class SearchPoiResult(val name: String?, val address: Address?, val geoPoint: String?) {
    data class Address(val name: String?)
}
