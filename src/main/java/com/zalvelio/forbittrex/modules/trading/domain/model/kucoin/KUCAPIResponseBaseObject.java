/*
 * Base class for every KUC reply type here: Gson fills code and msg from the JSON, and each
 * subclass adds its own data field.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

import com.google.gson.annotations.SerializedName;

public class KUCAPIResponseBaseObject {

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
     * A null code counts as failure; otherwise the code must equal "200000", ignoring case.
     */
    public boolean isSuccess(){
        return (code!=null && code.equalsIgnoreCase("200000"));
    }
}
