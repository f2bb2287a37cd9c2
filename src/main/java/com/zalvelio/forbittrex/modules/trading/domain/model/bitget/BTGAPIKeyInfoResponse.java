package com.zalvelio.forbittrex.modules.trading.domain.model.bitget;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Answer of /api/v2/spot/account/info: the key's permission codes, its IP whitelist and the
 * account it belongs to.
 */
public class BTGAPIKeyInfoResponse extends BTGAPIResponseBaseObject {

    @SerializedName("data")
    private DataResponseObject data;

    public DataResponseObject getData() {
        return data;
    }

    public static class DataResponseObject {

        @SerializedName("userId")
        private String userId;

        @SerializedName("ips")
        private String ipWhitelist;

        /**
         * Permission codes such as "stor"/"stow" (spot read/write), "smor"/"smow" (margin) and
         * "coor"/"coow" (contracts).
         */
        @SerializedName("authorities")
        private List<String> permissions;

        /**
         * The parent account's id; empty for a main account.
         */
        @SerializedName("parentId")
        private String subAccount;

        public String getUserId() {
            return userId;
        }

        public String getIpWhitelist() {
            return ipWhitelist;
        }

        public List<String> getPermissions() {
            return permissions;
        }

        public String getSubAccount() {
            return subAccount;
        }
    }
}
