/*
 * Gson type token for a JSON array of string arrays, read as nested ArrayLists.
 */
package com.zalvelio.forbittrex.modules.trading.domain.repository

import com.google.gson.reflect.TypeToken

internal class StringListListType : TypeToken<ArrayList<ArrayList<String>>>()
