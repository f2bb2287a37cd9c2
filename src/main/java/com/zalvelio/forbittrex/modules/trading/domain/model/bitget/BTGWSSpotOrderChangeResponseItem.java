/*
 * Carries one spot order update as Gson-mapped String fields, much like the futures order item but
 * with spot fields such as notional and newSize. Getters return the raw strings. getFee and
 * getFeeCoin read only the first feeDetail entry, and hasTriggerPrice reports whether triggerPrice
 * holds a value. Fields such as fillPrice, baseVolume and tradeId are deserialized without a
 * getter.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.bitget;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import app.util.FormatUtils;

public class BTGWSSpotOrderChangeResponseItem
{
    @SerializedName("instId")
    String instId;

    @SerializedName("orderId")
    String orderId;

    @SerializedName("clientOid")
    String clientOid;

    @SerializedName("cTime")
    String cTime;

    @SerializedName("uTime")
    String uTime;

    @SerializedName("orderType")
    String orderType;

    @SerializedName("force")
    String force;

    @SerializedName("side")
    String side;

    @SerializedName("notional")
    String notional;

    @SerializedName("price")
    String price;

    @SerializedName("triggerPrice")
    String triggerPrice;

    @SerializedName("baseVolume")
    String baseVolume;

    @SerializedName("fillPrice")
    String fillPrice;

    @SerializedName("fillTime")
    String fillTime;

    @SerializedName("fillFee")
    String fillFee;

    @SerializedName("fillFeeCoin")
    String fillFeeCoin;

    @SerializedName("tradeId")
    String tradeId;

    @SerializedName("tradeScope")
    String tradeScope;

    @SerializedName("accBaseVolume")
    String accBaseVolume;

    @SerializedName("marginCoin")
    String marginCoin;

    @SerializedName("priceAvg")
    String priceAvg;

    @SerializedName("status")
    String status;

    @SerializedName("enterPointSource")
    String enterPointSource;

    /**
     * Per-coin fee list, null when the key is absent; the fee getters check for that before
     * reading entry 0.
     */
    @SerializedName("feeDetail")
    ArrayList<FeeItem> feeDetail;

    @SerializedName("stpMode")
    String stpMode;

    @SerializedName("newSize")
    String newSize;

    @SerializedName("executePrice")
    String executePrice;

    @SerializedName("size")
    String size;

    @SerializedName("triggerType")
    String triggerType;

    @SerializedName("planType")
    String planType;

    @SerializedName("actualSize")
    String actualSize;

    /**
     * A separate type from the futures FeeItem, with the same two string fields.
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
     * Only entry 0 is read, so with two entries the second fee is ignored rather than added.
     * Returns null for a null or empty list, so callers must handle a missing fee.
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
     * Reads the same entry as getFee, so the fee and its coin stay paired. Returns null under the
     * same conditions.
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

    public String getNewSize() {
        return newSize;
    }

    public String getNotional() {
        return notional;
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
     * Tests the string only, via FormatUtils.isNotEmpty, without parsing it as a price.
     */
    public boolean hasTriggerPrice() {
        return FormatUtils.isNotEmpty(triggerPrice);
    }
}
