package com.zalvelio.forbittrex.modules.ralvovo.domain.model;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The copier being added or edited: a working copy of its settings, the settings changed so far,
 * and the master it copies (null until one is chosen for a new copier).
 */
public class CTMEUpdateCopierInfoRequest {
    private final CTMECopierInfoItem copierInfo;
    private final Set<CTMEUpdateCopierInfoType> updateTypes = new LinkedHashSet<>();
    private CTMEUserItem userItem;

    public CTMEUpdateCopierInfoRequest(CTMECopierInfoItem copierInfo, CTMEUserItem userItem) {
        this.copierInfo = copierInfo;
        this.userItem = userItem;
    }

    public CTMECopierInfoItem copierInfo() {
        return copierInfo;
    }

    public CTMEUserItem userItem() {
        return userItem;
    }

    public void setUserItem(CTMEUserItem userItem) {
        this.userItem = userItem;
    }

    public void addUpdateType(CTMEUpdateCopierInfoType type) {
        updateTypes.add(type);
    }

    public List<CTMEUpdateCopierInfoType> updateTypes() {
        return new ArrayList<>(updateTypes);
    }

    public boolean hasUpdates() {
        return !updateTypes.isEmpty();
    }

    public CTMECopierBalanceType balanceType() {
        return copierInfo.getBalanceType();
    }

    public void setBalanceType(CTMECopierBalanceType type) {
        copierInfo.setBalanceType(type);
    }

    public CTMECopierLeverageType leverageType() {
        return copierInfo.getLeverageType();
    }

    public void setLeverageType(CTMECopierLeverageType type) {
        copierInfo.setLeverageType(type);
    }
}
