/*
 * Edits a signal copier's settings on a copy taken at construction, so the copier passed in keeps
 * its values, and collects the names of the changed settings in an EnumSet.
 */
package com.zalvelio.forbittrex.modules.ralvovo.domain.model;

import java.util.EnumSet;
import java.util.Set;

/**
 * Changes to one signal copier: an editable copy of its settings, and the settings changed, which
 * are the only ones sent to the server when it is saved.
 */
public class CTSGUpdateCopierInfoRequest {
    private final CTSGCopierInfoItem copierInfo;
    /**
     * An EnumSet ignores duplicates and iterates in the enum's declaration order, whatever order
     * markUpdate was called in.
     */
    private final Set<CTSGUpdateCopierInfoType> updateTypes = EnumSet.noneOf(CTSGUpdateCopierInfoType.class);

    public CTSGUpdateCopierInfoRequest(CTSGCopierInfoItem copier) {
        // copy() duplicates the targets array but shares the channel object with the original.
        this.copierInfo = copier.copy();
    }

    public CTSGCopierInfoItem copierInfo() {
        return copierInfo;
    }

    public void markUpdate(CTSGUpdateCopierInfoType type) {
        updateTypes.add(type);
    }

    /**
     * Returns the set itself, not a copy, so a caller adding or removing types changes this
     * request.
     */
    public Set<CTSGUpdateCopierInfoType> updateTypes() {
        return updateTypes;
    }

    public boolean hasUpdates() {
        return !updateTypes.isEmpty();
    }

    public CTSGCopierBalanceType balanceType() {
        return copierInfo.balanceType();
    }

    /**
     * Changes only the copy's type; recording it as changed takes its own markUpdate call.
     */
    public void updateBalanceType(CTSGCopierBalanceType type) {
        copierInfo.setBalanceType(type);
    }

    public CTSGCopierSLType slType() {
        return copierInfo.slType();
    }

    public void updateSLType(CTSGCopierSLType type) {
        copierInfo.setSlType(type);
    }

    public CTSGCopierTGType tgType() {
        return copierInfo.tgType();
    }

    public void updateTGType(CTSGCopierTGType type) {
        copierInfo.setTgType(type);
    }

    public CTSGCopierLeverageType leverageType() {
        return copierInfo.leverageType();
    }

    public void updateLeverageType(CTSGCopierLeverageType type) {
        copierInfo.setLeverageType(type);
    }
}
