package com.zalvelio.forbittrex.modules.ralvovo.domain.model

/**
 * A user's Bk set-up as the server sends it: the master account (unconfigured until its key and modes are set),
 * the copier accounts, and the addresses the server trades from (which a restricted API key must allow).
 */
class CTBkCopiersInfoItem {
    var masterUser = CTBkUserInfoItem()
    private var copiers = ArrayList<CTBkUserInfoItem>()
    private var restrictedIps = ArrayList<String>()

    val hasCopiers: Boolean
        get() = copiers.isNotEmpty()

    fun copierCount(): Int = copiers.size

    fun copiers(): ArrayList<CTBkUserInfoItem> = copiers

    fun restrictedIps(): List<String> = restrictedIps
}
