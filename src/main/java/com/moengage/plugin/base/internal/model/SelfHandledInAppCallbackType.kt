/*
 * Names four callback kinds: impression, click, dismissed and primary clicked.
 */
package com.moengage.plugin.base.internal.model

import androidx.annotation.Keep

@Keep
public enum class SelfHandledInAppCallbackType {
    IMPRESSION,
    CLICK,
    DISMISSED,
    PRIMARY_CLICKED,
}
