/*
 * Pairs each orientation with a fixed integer code: portrait 1, landscape 2.
 */
package com.moengage.inapp.internal.model.enums

public enum class ScreenOrientation(public val orientation: Int) {
    PORTRAIT(1),
    LANDSCAPE(2)
}
