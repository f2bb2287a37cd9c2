/*
 * Gson type token for an ArrayList of order book data objects, the same type OrderBookListType
 * captures.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository

import com.google.gson.reflect.TypeToken
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGOrderBookResponse

internal class OrderBookDataListType : TypeToken<ArrayList<BTGOrderBookResponse.DataResponseObject>>()
