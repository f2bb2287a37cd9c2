/*
 * Gson type token letting a JSON array deserialize into an ArrayList of futures balance items.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository

import com.google.gson.reflect.TypeToken
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGWSFuturesBalanceResponseItem

internal class FuturesBalanceListType : TypeToken<ArrayList<BTGWSFuturesBalanceResponseItem>>()
