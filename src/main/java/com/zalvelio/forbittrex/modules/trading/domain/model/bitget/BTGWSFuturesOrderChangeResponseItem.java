/*
 * Carries one futures order update, with every JSON value kept as a String and mapped by Gson's
 * @SerializedName. Getters hand out the raw strings. getFee and getFeeCoin read only the first
 * entry of the feeDetail list, and hasTriggerPrice reports whether triggerPrice holds a value.
 * Many deserialized fields, such as fillPrice, pnl and cancelReason, have no getter here and are
 * reachable only from within this package.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.bitget;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import app.util.FormatUtils;

public class BTGWSFuturesOrderChangeResponseItem
{
    @SerializedName("instId")
    String instId;

    @SerializedName("marginCoin")
    String marginCoin;

    @SerializedName("size")
    String size;

    @SerializedName("notionalUsd")
    String notionalUsd;

    @SerializedName("orderType")
    String orderType;

    @SerializedName("force")
    String force;

    @SerializedName("side")
    String side;

    @SerializedName("fillPrice")
    String fillPrice;

    @SerializedName("tradeId")
    String tradeId;

    @SerializedName("baseVolume")
    String baseVolume;

    @SerializedName("fillTime")
    String fillTime;

    @SerializedName("fillFee")
    String fillFee;

    @SerializedName("fillFeeCoin")
    String fillFeeCoin;

    @SerializedName("tradeScope")
    String tradeScope;

    @SerializedName("accBaseVolume")
    String accBaseVolume;

    @SerializedName("priceAvg")
    String priceAvg;

    @SerializedName("status")
    String status;

    @SerializedName("cTime")
    String cTime;

    @SerializedName("uTime")
    String uTime;

    @SerializedName("orderId")
    String orderId;

    @SerializedName("clientOid")
    String clientOid;

    @SerializedName("enterPointSource")
    String enterPointSource;

    /**
     * List of fee entries, one per coin. Gson leaves it null when the key is absent, and getFee
     * and getFeeCoin guard against that before reading it.
     */
    @SerializedName("feeDetail")
    ArrayList<FeeItem> feeDetail;

    @SerializedName("presetStopSurplusPrice")
    String presetStopSurplusPrice;

    @SerializedName("presetStopLossPrice")
    String presetStopLossPrice;

    @SerializedName("price")
    String price;

    @SerializedName("totalProfits")
    String totalProfits;

    @SerializedName("posSide")
    String posSide;

    @SerializedName("tradeSide")
    String tradeSide;

    @SerializedName("marginMode")
    String marginMode;

    @SerializedName("posMode")
    String posMode;

    @SerializedName("reduceOnly")
    String reduceOnly;

    @SerializedName("stpMode")
    String stpMode;

    @SerializedName("stopSurplusTriggerType")
    String stopSurplusTriggerType;

    @SerializedName("stopLossTriggerType")
    String stopLossTriggerType;

    @SerializedName("actualSize")
    String actualSize;

    @SerializedName("executePrice")
    String executePrice;

    @SerializedName("fillNotionalUsd")
    String fillNotionalUsd;

    @SerializedName("triggerPrice")
    String triggerPrice;

    @SerializedName("triggerType")
    String triggerType;

    @SerializedName("planType")
    String planType;

    @SerializedName("leverage")
    String leverage;

    @SerializedName("pnl")
    String pnl;

    @SerializedName("triggerTime")
    String triggerTime;

    @SerializedName("cancelReason")
    String cancelReason;

    /**
     * One fee entry: the coin the fee is charged in and the fee amount, both as strings.
     */
    public class FeeItem
    {
        @SerializedName("feeCoin")
        String feeCoin;

        @SerializedName("fee")
        String fee;
    }

    public String getClientOid() {
        return clientOid;
    }

    public String getExecutePrice() {
        return executePrice;
    }

    /**
     * Returns the fee of the first feeDetail entry only. With entries [{feeCoin:A, fee:"0.1"},
     * {feeCoin:B, fee:"0.2"}] it gives "0.1", and amounts in later entries are not summed. A null
     * or empty feeDetail gives null, so callers must handle a null fee.
     */
    public String getFee()
    {
        if(feeDetail != null && !feeDetail.isEmpty())
        {
            return feeDetail.get(0).fee;
        }

        return null;
    }

    /**
     * Pairs with getFee because both read entry 0, so the coin returned belongs to the fee
     * returned. Returns null when the list is null or empty.
     */
    public String getFeeCoin()
    {
        if(feeDetail != null && !feeDetail.isEmpty())
        {
            return feeDetail.get(0).feeCoin;
        }

        return null;
    }

    public String getForce() {
        return force;
    }

    public String getInstId() {
        return instId;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getOrderType() {
        return orderType;
    }

    public String getPrice() {
        return price;
    }

    public String getPriceAvg() {
        return priceAvg;
    }

    public String getSide() {
        return side;
    }

    public String getSize() {
        return size;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Raw trigger price, which may be null or empty; hasTriggerPrice checks this.
     */
    public String getTriggerPrice()
    {
        return triggerPrice;
    }

    public String getCTime() {
        return cTime;
    }

    public String getUTime() {
        return uTime;
    }

    /**
     * True only when FormatUtils.isNotEmpty accepts triggerPrice. The string itself is tested
     * without parsing it as a number.
     */
    public boolean hasTriggerPrice() {
        return  FormatUtils.isNotEmpty(triggerPrice);
    }
}
