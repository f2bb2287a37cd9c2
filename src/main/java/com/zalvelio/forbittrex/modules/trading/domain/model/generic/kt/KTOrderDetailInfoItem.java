package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt;

import app.util.AppConstants;

/**
 * One row of an order's detail list: what it is, its value as text, an optional theme colour
 * attribute for the value (0 for the default colour) and how the value is shown.
 */
public class KTOrderDetailInfoItem {
    private final AppConstants.OrderDetailInfoType type;
    private String value;
    private int colorAttr;
    private final KTOrderDetailInfoItemValueType valueType;

    public KTOrderDetailInfoItem(AppConstants.OrderDetailInfoType type, String value) {
        this(type, value, 0, KTOrderDetailInfoItemValueType.TEXT);
    }

    public KTOrderDetailInfoItem(AppConstants.OrderDetailInfoType type, String value, int colorAttr, KTOrderDetailInfoItemValueType valueType) {
        this.type = type;
        this.value = value;
        this.colorAttr = colorAttr;
        this.valueType = valueType;
    }

    public AppConstants.OrderDetailInfoType getType() {
        return type;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setColorAttr(int colorAttr) {
        this.colorAttr = colorAttr;
    }
}
