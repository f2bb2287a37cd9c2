package app.util

import settings.AppSettings

/** Switches for behaviour that can be turned on or off in the settings. */
object FeatureFlags {

    /** Whether a market stream that drops is subscribed again by itself. */
    @JvmStatic
    fun isEnabled(): Boolean = AppSettings.getInstance().isAutoResubscribeEnabled

    /** Whether errors carry the exchange's own codes instead of the app's generic code. */
    object ErrorCodes {
        val isEnabled: Boolean
            get() = AppSettings.getInstance().isExchangeErrorCodesEnabled
    }
}
