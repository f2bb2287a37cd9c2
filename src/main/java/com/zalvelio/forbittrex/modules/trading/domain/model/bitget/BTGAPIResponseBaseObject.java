package com.zalvelio.forbittrex.modules.trading.domain.model.bitget;

import com.google.gson.annotations.SerializedName;

/**
 * Envelope of every Bitget v2 REST answer: a code ("00000" on success) and a message.
 */
public class BTGAPIResponseBaseObject {

    @SerializedName("code")
    private String code;

    @SerializedName("msg")
    private String msg;

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    /**
     * Sets the message of an answer built locally; the code stays unset, so it is not a success.
     */
    public void setMsg(String msg) {
        this.msg = msg;
    }

    /**
     * Success means the code equals "00000". Any other code, or a missing one, counts as failure.
     */
    public boolean isSuccess() {
        return "00000".equals(code);
    }
}
