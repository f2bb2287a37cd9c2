/*
 * Gson type token letting a JSON array deserialize into an ArrayList of spot order-change items.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository

import com.google.gson.reflect.TypeToken
import com.zalvelio.forbittrex.modules.trading.domain.model.bitget.BTGWSSpotOrderChangeResponseItem

internal class SpotOrderChangeListType : TypeToken<ArrayList<BTGWSSpotOrderChangeResponseItem>>()
