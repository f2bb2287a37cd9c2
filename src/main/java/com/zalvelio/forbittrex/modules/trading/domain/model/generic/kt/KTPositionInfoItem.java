package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTMarginModeType;

/**
 * The futures position of one market. In one-way mode bothEntry holds it; in hedge mode
 * (isDualSidePosition) longEntry and shortEntry hold each side, and bothEntry the account's
 * settings. Margin mode and leverage are read from those entries.
 */
public class KTPositionInfoItem {
    private final ExchangeInfoItem infoItem;
    private boolean dualSidePosition;
    private KTPositionInfoEntryItem bothEntry;
    private KTPositionInfoEntryItem longEntry;
    private KTPositionInfoEntryItem shortEntry;

    public KTPositionInfoItem(ExchangeInfoItem infoItem) {
        this.infoItem = infoItem;
    }

    public ExchangeInfoItem getInfoItem() {
        return infoItem;
    }

    public boolean isDualSidePosition() {
        return dualSidePosition;
    }

    public void setDualSidePosition(boolean dualSidePosition) {
        this.dualSidePosition = dualSidePosition;
    }

    public KTPositionInfoEntryItem getBothEntry() {
        return bothEntry;
    }

    public void setBothEntry(KTPositionInfoEntryItem bothEntry) {
        this.bothEntry = bothEntry;
    }

    public KTPositionInfoEntryItem getLongEntry() {
        return longEntry;
    }

    public void setLongEntry(KTPositionInfoEntryItem longEntry) {
        this.longEntry = longEntry;
    }

    public KTPositionInfoEntryItem getShortEntry() {
        return shortEntry;
    }

    public void setShortEntry(KTPositionInfoEntryItem shortEntry) {
        this.shortEntry = shortEntry;
    }

    /**
     * The margin mode of the position; null until an entry is known.
     */
    public KTMarginModeType getMarginMode() {
        return bothEntry != null ? bothEntry.getMarginMode() : null;
    }

    public String getLeverage() {
        return bothEntry != null ? bothEntry.getLeverage() : "";
    }

    /**
     * The long side's own leverage in hedge mode, else the position's leverage.
     */
    public String getLongLeverage() {
        return longEntry != null ? longEntry.getLeverage() : getLeverage();
    }

    /**
     * The short side's own leverage in hedge mode, else the position's leverage.
     */
    public String getShortLeverage() {
        return shortEntry != null ? shortEntry.getLeverage() : getLeverage();
    }
}
