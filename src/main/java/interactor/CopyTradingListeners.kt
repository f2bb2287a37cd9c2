package interactor

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.InfoAccountItem
import settings.AppSettings
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Who hears of an interactor's copy-trading data changing (the screens' containers): the account loaded or its
 * access changed, a copy added or changed, the user the server is asked for changed.
 */
class CopyTradingListeners {
    private val accountListeners = CopyOnWriteArrayList<AppSettings.AccountItemListener>()
    private val orderListeners = CopyOnWriteArrayList<AppSettings.OrderListener>()
    private val telUserListeners = CopyOnWriteArrayList<AppSettings.TelUserListener>()

    fun add(listener: AppSettings.AccountItemListener) = accountListeners.addIfAbsent(listener)

    fun add(listener: AppSettings.OrderListener) = orderListeners.addIfAbsent(listener)

    fun add(listener: AppSettings.TelUserListener) = telUserListeners.addIfAbsent(listener)

    fun accountUpdated() = accountListeners.forEach { it.onAccountItemUpdated(InfoAccountItem()) }

    /** hidden: the account's copy trading can't be used (no product on record). */
    fun accountStateChanged(hidden: Boolean) = accountListeners.forEach { it.onAccountStateChanged(hidden) }

    fun orderAdded() = orderListeners.forEach { it.onOrderAdded() }

    fun orderChanged() = orderListeners.forEach { it.onOrderChanged() }

    fun telUserUpdated(userId: String) = telUserListeners.forEach { it.onTelUserUpdated(userId) }
}
