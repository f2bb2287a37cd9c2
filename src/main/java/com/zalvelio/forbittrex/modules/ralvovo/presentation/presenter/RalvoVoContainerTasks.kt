package com.zalvelio.forbittrex.modules.ralvovo.presentation.presenter

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem
import model.ProductInfoStore

/*
 * What the copy-trading containers (ME, Bk) do when their listeners are told of a change, and the tasks they post:
 * another user or market shows the drawer entry again; changed order counts and the refresh task choose again
 * between the empty state and the message; the reload task shows the tab and drawer entry again.
 */

internal fun handleTelUserChanged(presenter: RalvoVoMEPresenter) = presenter.updateNavItems()

internal fun handleTelUserChanged(presenter: RalvoVoBkPresenter) = presenter.updateNavItems()

internal fun handleInfoItemChanged(infoItem: ExchangeInfoItem?, presenter: RalvoVoMEPresenter) = presenter.updateNavItems()

internal fun handleInfoItemChanged(infoItem: ExchangeInfoItem?, presenter: RalvoVoBkPresenter) = presenter.updateNavItems()

internal fun handleProductInfoChanged(infoItem: ProductInfoStore, presenter: RalvoVoMEPresenter) = presenter.refreshState()

internal fun handleProductInfoChanged(infoItem: ProductInfoStore, presenter: RalvoVoBkPresenter) = presenter.refreshState()

internal fun postRefreshTask(presenter: RalvoVoMEPresenter) = Runnable { presenter.refreshState() }

internal fun postRefreshTask(presenter: RalvoVoBkPresenter) = Runnable { presenter.refreshState() }

internal fun postReloadTask(presenter: RalvoVoMEPresenter) = Runnable { presenter.bindTradeType() }

internal fun postReloadTask(presenter: RalvoVoBkPresenter) = Runnable { presenter.bindTradeType() }
