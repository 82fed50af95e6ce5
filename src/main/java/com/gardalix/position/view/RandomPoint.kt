/*
 * Supplies a random point; ScanView returns one inside its circle.
 */
package com.gardalix.position.view

import android.graphics.Point

interface RandomPoint {

    fun randomPoint(): Point
}
