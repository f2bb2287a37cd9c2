/*
 * Maps a reply whose data holds a token and an instanceServers list, with an endpoint string for
 * each server. All three have getters.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import lombok.Getter;

public class KUCSocketInfoResponse extends KUCAPIResponseBaseObject {

    @Getter
    @SerializedName("data")
    private DataResponseObject data;

    public class DataResponseObject {

        @Getter @SerializedName("token")
        private String token;

        @Getter @SerializedName("instanceServers")
        private ArrayList<InstanceServersResponseObject> instanceServers;

    }

    public class InstanceServersResponseObject {

        @Getter @SerializedName("endpoint")
        private String endpoint;
    }
}
