/*
 * Lists the three push messaging services as plain constants without fields or methods.
 */
package com.moengage.pushbase.model

enum class PushService {

    /**
     * Firebase Cloud Messaging Service
     */
    FCM,

    /**
     * Huawei Push Service
     */
    PUSH_KIT,

    /**
     * Xiaomi Push Service
     */
    MI_PUSH
}
