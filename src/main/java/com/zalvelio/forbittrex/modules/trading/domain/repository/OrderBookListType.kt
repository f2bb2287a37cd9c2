/*
 * Gson type token letting a JSON array deserialize into an ArrayList of order book data objects.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository

import com.google.gson.reflect.TypeToken
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGOrderBookResponse

internal class OrderBookListType : TypeToken<ArrayList<BTGOrderBookResponse.DataResponseObject>>()
