/*
 * A mutable holder that the ranking screen fills through its setters and reads through derived
 * getters. The lists of positions and orders are not stored: each call rebuilds them from the
 * current user, filtered by the current market type. Changing the market type or the user
 * therefore changes what the next getter call returns. The open-tab flag decides which list of
 * positions hasPositions checks.
 */
package app.ralvovo.viewdata;

import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTMELiteUserStatsItem;
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTMEPositionItem;
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTMERankingType;
import com.zalvelio.forbittrex.modules.ralvovo.domain.model.CTMEUserItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderDetailItem;

import java.util.ArrayList;
import java.util.List;

/**
 * What the masters ranking of copy trading ME shows: the market type (spot "EXCHANGE" or "FUTURES")
 * and ranking type, the ranking (null when it couldn't be loaded), the master found by the search,
 * and the master whose positions or orders are open.
 */
public class RankingViewData {
    /**
     * Starts as futures, so isSpotSelected is false until the market type is set to exactly
     * "EXCHANGE"; any other string also counts as not spot.
     */
    private String marketType = "FUTURES";
    private CTMERankingType rankingType = CTMERankingType.ROE;
    /**
     * Null and empty mean different things here: hasItems and isEmptyResult both return false
     * while this is null, and only an empty list makes isEmptyResult true.
     */
    private List<CTMELiteUserStatsItem> rankingItems;
    private CTMELiteUserStatsItem statsItem;
    private CTMEUserItem user;
    private boolean openTabSelected;

    public String getMarketType() {
        return marketType;
    }

    public void setMarketType(String marketType) {
        this.marketType = marketType;
    }

    public boolean isSpotSelected() {
        return "EXCHANGE".equals(marketType);
    }

    public CTMERankingType getRankingType() {
        return rankingType;
    }

    public void setRankingType(CTMERankingType rankingType) {
        this.rankingType = rankingType;
    }

    public void setRankingItems(List<CTMELiteUserStatsItem> items) {
        rankingItems = items;
    }

    public ArrayList<CTMELiteUserStatsItem> getRankingItems() {
        // Returns a new list each call, so a caller that changes it leaves the stored ranking as
        // it is; null gives an empty list.
        return rankingItems != null ? new ArrayList<>(rankingItems) : new ArrayList<>();
    }

    public boolean hasItems() {
        return rankingItems != null && !rankingItems.isEmpty();
    }

    /** The ranking was loaded and is empty (not refused). */
    public boolean isEmptyResult() {
        return rankingItems != null && rankingItems.isEmpty();
    }

    public CTMELiteUserStatsItem getStatsItem() {
        return statsItem;
    }

    public void setStatsItem(CTMELiteUserStatsItem statsItem) {
        this.statsItem = statsItem;
    }

    public CTMEUserItem getUser() {
        return user;
    }

    public void setUser(CTMEUserItem user) {
        this.user = user;
    }

    public ArrayList<CTMEPositionItem> getClosedPositions() {
        // A null user gives an empty list instead of null, so callers can always check isEmpty.
        return user != null ? user.positionsFor(marketType) : new ArrayList<>();
    }

    public ArrayList<CTMEPositionItem> getOpenPositions() {
        return user != null ? user.openPositionsFor(marketType) : new ArrayList<>();
    }

    public boolean hasPositions() {
        // For example, with the open tab selected, no open positions and three closed ones, this
        // returns false.
        return openTabSelected ? !getOpenPositions().isEmpty() : !getClosedPositions().isEmpty();
    }

    public boolean shouldSelectOpenTab() {
        return openTabSelected;
    }

    public void setOpenTabSelected(boolean openTabSelected) {
        this.openTabSelected = openTabSelected;
    }

    public ArrayList<KTOrderDetailItem> getOrders() {
        // Copies the user's orders for the current market type; the two filters below each start
        // from this fresh copy.
        return user != null ? new ArrayList<>(user.getOrdersForMode(marketType)) : new ArrayList<>();
    }

    public ArrayList<KTOrderDetailItem> getOpenOrders() {
        ArrayList<KTOrderDetailItem> result = new ArrayList<>();
        for (KTOrderDetailItem order : getOrders()) {
            // Partially filled orders count as open. An order that matches neither this test nor
            // the closed test is left out of both lists.
            if (order.isOpen() || order.isPartiallyFilled()) {
                result.add(order);
            }
        }
        return result;
    }

    public ArrayList<KTOrderDetailItem> getClosedOrders() {
        ArrayList<KTOrderDetailItem> result = new ArrayList<>();
        for (KTOrderDetailItem order : getOrders()) {
            // An order is closed when it is filled or its status is terminal.
            if (order.isFilled() || order.isTerminalStatus()) {
                result.add(order);
            }
        }
        return result;
    }
}
