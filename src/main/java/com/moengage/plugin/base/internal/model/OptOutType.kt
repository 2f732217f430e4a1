/*
 * Single-value enum naming data opt-out, kept from shrinking by @Keep.
 */
package com.moengage.plugin.base.internal.model

import androidx.annotation.Keep

@Keep
public enum class OptOutType {
    DATA,
}
