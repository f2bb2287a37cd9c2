/*
 * Gson type token letting a JSON array deserialize into an ArrayList of futures position items.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository

import com.google.gson.reflect.TypeToken
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGWSFuturesPositionResponseItem

internal class FuturesPositionListType : TypeToken<ArrayList<BTGWSFuturesPositionResponseItem>>()
