package com.zalvelio.forbittrex.modules.ralvovo.domain.model;

import java.util.ArrayList;

/** The user's signal copiers, one per channel copied, as the copy-trading server lists them. */
public class CTSGCopiersInfoItem {
    private ArrayList<CTSGCopierInfoItem> copiers = new ArrayList<>();

    public ArrayList<CTSGCopierInfoItem> copiers() {
        return copiers != null ? copiers : new ArrayList<>();
    }

    public boolean hasCopiers() {
        return copiers != null && !copiers.isEmpty();
    }

    public CTSGCopierInfoItem find(String copierId) {
        for (CTSGCopierInfoItem copier : copiers()) {
            if (copier.id().equals(copierId)) {
                return copier;
            }
        }
        return null;
    }
}
