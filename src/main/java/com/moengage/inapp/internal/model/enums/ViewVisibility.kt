/*
 * Maps a two-state visibility onto Android View constants, HIDDEN becoming INVISIBLE.
 */
package com.moengage.inapp.internal.model.enums

import android.view.View

internal enum class ViewVisibility {
    VISIBLE,
    HIDDEN;

    fun toViewVisibility() = when (this) {
        HIDDEN -> View.INVISIBLE
        else -> View.VISIBLE
    }
}
