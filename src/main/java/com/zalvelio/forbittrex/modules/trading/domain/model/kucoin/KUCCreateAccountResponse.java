/*
 * Maps an account-creation reply to the new account's id under data, which no getter exposes.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

public class KUCCreateAccountResponse extends KUCAPIResponseBaseObject{

    @SerializedName("data")
    private AccountInfoResponseObject data;

    public class AccountInfoResponseObject{
        @SerializedName("id")
        String id;
    }
}
