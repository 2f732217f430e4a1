package com.moengage.inapp.model.enums

/**
 * Navigation type for the In-App message are as follows
 * **Screen** represents a screen of the app
 * **Deep Linking** is when a link automatically opens a specific area of an app
 * **Rich Landing** represent the HTML rich landing page url
 */
public enum class NavigationType {

    /**
     * Navigation to the specified screen.
     */
    SCREEN,

    /**
     * Deep link navigation to the specified url.
     */
    DEEP_LINKING,

    /**
     * Navigation to the specified Rich landing page.
     */
    RICH_LANDING,
}
