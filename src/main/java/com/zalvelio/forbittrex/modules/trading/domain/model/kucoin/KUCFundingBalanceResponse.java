/*
 * Maps a funding balance reply. data is a list of account entries, each with id, currency, type,
 * balance, available and held amounts, all as strings. Unlike KUCBalanceResponse, this class
 * defines no getters.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class KUCFundingBalanceResponse extends KUCAPIResponseBaseObject{

    @SerializedName("data")
    private ArrayList<AccountInfoResponseObject> data;

    public class AccountInfoResponseObject{
        @SerializedName("id")
        String id;
        @SerializedName("currency")
        String currency;
        @SerializedName("type")
        String type;
        @SerializedName("balance")
        String balance;
        @SerializedName("available")
        String available;
        @SerializedName("holds")
        String holds;
    }
}
