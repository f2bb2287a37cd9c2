package com.zalvelio.forbittrex.modules.scalping.domain.model.db

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderDetailItem

/**
 * The codified form in which an order is stored: a JSON object of its fields as strings.
 */
object SCDBGenericItem {

    /** The order's fields, under the names they are stored with. */
    fun itemFields(item: KTOrderDetailItem): Map<String, String> = linkedMapOf(
        "id" to item.id,
        "orderId" to item.orderId,
        "clientOrderId" to item.clientOrderId,
        "symbol" to item.infoItem.symbol,
        "side" to item.orderSide.type.name,
        "type" to item.orderType.type.name,
        "status" to item.status.type.name,
        "price" to item.price,
        "stopPrice" to item.stopPrice,
        "executedPrice" to item.executedPrice,
        "amount" to item.amount,
        "filledAmount" to item.filledAmount,
        "total" to item.total,
        "feeAmount" to item.feeAmount,
        "feeAsset" to item.feeAsset,
        "startDate" to item.startDate,
        "updateDate" to item.updateDate,
        "finishDate" to item.finishDate,
        "closeReason" to item.closeReason,
        "closeReasonCode" to item.closeReasonCode,
        "strategy" to item.strategy,
    )

    /** The stored fields; an empty or unreadable string gives an empty map. */
    fun parseOrderCodified(codified: String): MutableMap<String, String> {
        val data = linkedMapOf<String, String>()
        if (codified.isBlank()) return data
        try {
            val json = JsonParser.parseString(codified)
            if (json.isJsonObject) {
                for ((k, v) in json.asJsonObject.entrySet()) {
                    data[k] = if (v.isJsonNull) "" else if (v.isJsonPrimitive) v.asString else v.toString()
                }
            }
        } catch (e: Exception) {
            // not a codified order: nothing kept
        }
        return data
    }

    fun serializeOrderCodified(data: Map<String, String>): String {
        val json = JsonObject()
        for ((k, v) in data) {
            json.addProperty(k, v)
        }
        return json.toString()
    }
}
