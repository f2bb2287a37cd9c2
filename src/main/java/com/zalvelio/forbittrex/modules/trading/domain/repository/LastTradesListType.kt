/*
 * Gson type token letting a JSON array deserialize into an ArrayList of last-trades response
 * objects.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository

import com.google.gson.reflect.TypeToken
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGLastTradesResponse

internal class LastTradesListType : TypeToken<ArrayList<BTGLastTradesResponse.LastTradesResponseObject>>()
