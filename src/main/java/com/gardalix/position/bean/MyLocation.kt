package com.gardalix.position.bean

/** 本地缓存的最后位置 */
data class MyLocation(val latitude: Double, val longitude: Double, val address: String)
