/*
 * Distinguishes general campaigns from push opt-in campaigns, nothing more.
 */
package com.moengage.inapp.internal.model.enums

internal enum class CampaignSubType {
    GENERAL,
    PUSH_OPT_IN,
}
