/*
 * Gson type token letting a JSON array deserialize into an ArrayList of ticker objects.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository

import com.google.gson.reflect.TypeToken
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGTickerResponse

internal class TickerListType : TypeToken<ArrayList<BTGTickerResponse.TickerResponseObject>>()
