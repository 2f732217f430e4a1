/*
 * Single-value enum for the push permission, retained by its @Keep annotation.
 */
package com.moengage.plugin.base.internal.model

import androidx.annotation.Keep

/**
 * Defines the permission type
 *
 */
@Keep
public enum class PermissionType {
    PUSH;
}
