package com.zalvelio.forbittrex.modules.ralvovo.domain.model;

import java.util.EnumSet;
import java.util.Set;

/**
 * Changes to one Bk account: an editable copy of the account, and the settings changed, which are the only ones
 * sent to the server when it is saved.
 */
public class CTBkUpdateUserInfoRequest {
    private final CTBkUserInfoItem userItem;
    private final Set<CTUpdateUserInfoType> updateTypes = EnumSet.noneOf(CTUpdateUserInfoType.class);

    public CTBkUpdateUserInfoRequest(CTBkUserInfoItem user) {
        this.userItem = user.copy();
    }

    public CTBkUserInfoItem userItem() {
        return userItem;
    }

    public boolean isMasterRequest() {
        return userItem.isMaster();
    }

    public void markChanged(CTUpdateUserInfoType type) {
        updateTypes.add(type);
    }

    public Set<CTUpdateUserInfoType> updateTypes() {
        return updateTypes;
    }

    public boolean hasUpdates() {
        return !updateTypes.isEmpty();
    }
}
