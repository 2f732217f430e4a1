/*
 * Classifies an attribute as general, timestamp or location; @Keep preserves it under shrinking.
 */
package com.moengage.plugin.base.internal.model

import androidx.annotation.Keep

/**
 * The type of attribute
 * It could be [GENERAL], [TIMESTAMP] or [LOCATION]
 *
 */
@Keep
public enum class AttributeType {
    GENERAL,
    TIMESTAMP,
    LOCATION,
}
