/*
 * Immutable pair holding fred_id and fred_phone, compared by value.
 */
package com.gardalix.position.bean

data class UrgentBean(val fred_id: Int, val fred_phone: String)
