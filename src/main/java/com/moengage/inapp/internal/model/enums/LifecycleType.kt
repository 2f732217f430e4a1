/*
 * Two lifecycle stages, SHOWN and DISMISS, with no further states.
 */
package com.moengage.inapp.internal.model.enums

internal enum class LifecycleType {
    SHOWN,
    DISMISS,
}
