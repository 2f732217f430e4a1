/*
 * Distinguishes HTML from native in-app content; exactly two types exist.
 */
package com.moengage.inapp.internal.model.enums

internal enum class InAppType {
    HTML,
    NATIVE;
}
