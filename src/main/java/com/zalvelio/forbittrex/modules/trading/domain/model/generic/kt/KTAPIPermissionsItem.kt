package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt

import app.util.AppConstants

/**
 * What an API key may do: read and write rights for spot, margin and contracts, whether it is
 * bound to an IP whitelist, the user it belongs to and whether that is a main or a sub-account.
 * permissions lists the app-level rights granted; errorMessage is set when the key was refused.
 */
class KTAPIPermissionsItem {
    var isSpotRead = false
    var isSpotWrite = false
    var isMarginRead = false
    var isMarginWrite = false
    var isContractRead = false
    var isContractWrite = false
    var hasIpWhitelist = false
    var isMainAccount = false
    var isSubAccount = false
    /** The key trades under the app's rebate (broker) program; the key-info answer doesn't report it. */
    var isRebateEnabled = false
    var userId: String = ""
    var permissions = ArrayList<AppConstants.ApiPermission>()
    var errorMessage: String? = ""

    /**
     * The key may place orders on spot or on contracts.
     */
    fun hasTradePermission(): Boolean {
        return isSpotWrite || isContractWrite
    }

    /**
     * The key was refused by the exchange.
     */
    fun isInvalid(): Boolean {
        return !errorMessage.isNullOrEmpty()
    }

    fun isGranted(permission: AppConstants.ApiPermission): Boolean {
        return permissions.contains(permission)
    }

    /**
     * Whether the key may trade in a trading mode: spot trading for "EXCHANGE", futures trading
     * for "FUTURES" and "FUT_USDC".
     */
    fun hasPermission(tradingMode: String): Boolean {
        return when (tradingMode) {
            "EXCHANGE" -> isGranted(AppConstants.ApiPermission.SPOT_TRADING)
            "FUTURES", "FUT_USDC" -> isGranted(AppConstants.ApiPermission.FUTURES_TRADING)
            else -> false
        }
    }
}
