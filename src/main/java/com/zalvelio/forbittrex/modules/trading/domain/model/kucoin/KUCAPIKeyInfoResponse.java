/*
 * Maps an API-key info reply on top of the shared code and message. Its data object carries the
 * key's uid, remark, version, IP whitelist, master flag, permission string and creation time.
 * hasSpotOrFuturesPermission reads the permission string, and getData exposes the object, whose
 * uid is the only field with a getter.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

public class KUCAPIKeyInfoResponse extends KUCAPIResponseBaseObject{
    @SerializedName("data")
    private AccountInfoResponseObject data;

    /**
     * Returns false when data or permission is missing. Otherwise it is a case-sensitive substring
     * test: "General,Spot" gives true, and "General" or "spot" gives false.
     */
    public boolean hasSpotOrFuturesPermission(){
        boolean result = false;
        if(data!=null){
            if(data.permission!=null){
                if(data.permission.contains("Spot") || data.permission.contains("Futures")) result = true;
            }
        }

        return result;
    }

    public AccountInfoResponseObject getData() {
        return data;
    }

    public class AccountInfoResponseObject {
        @SerializedName("uid")
        String uid;
        @SerializedName("apiKey")
        String apiKey;
        @SerializedName("remark")
        String remark;
        @SerializedName("apiVersion")
        String apiVersion;
        @SerializedName("ipWhitelist")
        String ipWhitelist;
        @SerializedName("isMaster")
        String isMaster;
        @SerializedName("permission")
        String permission;
        @SerializedName("createdAt")
        String createdAt;

        public String getUid() {
            return uid;
        }
    }
}
