/*
 * Enumerates eight event kinds spanning push clicks, in-app lifecycle, tokens and permissions.
 */
package com.moengage.plugin.base.internal.model.events

internal enum class EventType {
    PUSH_CLICKED,
    INAPP_SHOWN,
    INAPP_NAVIGATION,
    INAPP_CUSTOM_ACTION,
    INAPP_SELF_HANDLED_AVAILABLE,
    INAPP_CLOSED,
    PUSH_TOKEN_GENERATED,
    PERMISSION,
}
