/*
 * Gson type token letting a JSON array deserialize into an ArrayList of futures order-change
 * items.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository

import com.google.gson.reflect.TypeToken
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGWSFuturesOrderChangeResponseItem

internal class FuturesOrderChangeListType : TypeToken<ArrayList<BTGWSFuturesOrderChangeResponseItem>>()
