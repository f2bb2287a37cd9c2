/*
 * Keeps one account's identity plus its stats, positions and orders, each in a map keyed by the
 * mode string. The set methods replace a mode's whole entry, and a mode never set reads back as an
 * empty record or an empty list, not null. Positions sit in one list per mode, and the open and
 * closed lists are filtered from it on each call.
 */
package com.zalvelio.forbittrex.modules.ralvovo.domain.model;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderDetailItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An account seen through copy trading ME: a master (or the user's own copier account), its results,
 * positions and orders per trading mode ("EXCHANGE", "FUTURES"). Hidden: the account is someone else's,
 * so its positions can't be acted on.
 */
public class CTMEUserItem {

    /** Who the account is: alias and K5 value (the name shown for the master). */
    public static class UserData {
        private final String alias;
        private final String k5Value;

        public UserData(String alias, String k5Value) {
            // A null alias or K5 value becomes an empty string, so none of the accessors below
            // returns null; getName, name, getNickname and alias all give the alias.
            this.alias = alias != null ? alias : "";
            this.k5Value = k5Value != null ? k5Value : "";
        }

        public String getAlias() {
            return alias;
        }

        public String alias() {
            return alias;
        }

        public String getName() {
            return alias;
        }

        public String name() {
            return alias;
        }

        public String getNickname() {
            return alias;
        }

        public String k5LabelValue() {
            return k5Value;
        }
    }

    private final String userId;
    private final UserData userData;
    private final boolean hidden;
    private final Map<String, CTMELiteUserStatsItem> stats = new HashMap<>();
    private final Map<String, List<CTMEPositionItem>> positions = new HashMap<>();
    private final Map<String, List<KTOrderDetailItem>> orders = new HashMap<>();

    public CTMEUserItem(String userId, String alias, String k5Value, boolean hidden) {
        this.userId = userId;
        this.userData = new UserData(alias, k5Value);
        this.hidden = hidden;
    }

    public String getUserId() {
        return userId;
    }

    public UserData getUserData() {
        return userData;
    }

    public UserData userData() {
        return userData;
    }

    public UserData master() {
        return userData;
    }

    public UserData account() {
        return userData;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setStats(String mode, CTMELiteUserStatsItem item) {
        stats.put(mode, item);
    }

    /** The results for a mode; an empty record when the server sent none. */
    public CTMELiteUserStatsItem statsFor(String mode) {
        CTMELiteUserStatsItem item = stats.get(mode);
        // The fallback record is new on each call and not stored, so changes to it are lost;
        // setStats is what keeps results.
        return item != null ? item : new CTMELiteUserStatsItem();
    }

    public void setPositions(String mode, List<CTMEPositionItem> items) {
        // Copies the given list, so later changes to the caller's list don't reach the account; a
        // null list makes the ArrayList constructor throw.
        positions.put(mode, new ArrayList<>(items));
    }

    /** Closed positions of a mode. */
    public ArrayList<CTMEPositionItem> positionsFor(String mode) {
        // Filters the stored list afresh on each call and keeps its order: a mode with two open
        // and three closed positions gives those three.
        ArrayList<CTMEPositionItem> result = new ArrayList<>();
        for (CTMEPositionItem p : allPositions(mode)) {
            if (!p.isOpen()) {
                result.add(p);
            }
        }
        return result;
    }

    public ArrayList<CTMEPositionItem> openPositionsFor(String mode) {
        ArrayList<CTMEPositionItem> result = new ArrayList<>();
        for (CTMEPositionItem p : allPositions(mode)) {
            if (p.isOpen()) {
                result.add(p);
            }
        }
        return result;
    }

    public boolean hasPositions(String mode) {
        // Counts open and closed positions alike, so it is true for a mode holding only closed
        // ones.
        return !allPositions(mode).isEmpty();
    }

    public void setOrders(String mode, List<KTOrderDetailItem> items) {
        orders.put(mode, new ArrayList<>(items));
    }

    public List<KTOrderDetailItem> getOrdersForMode(String mode) {
        List<KTOrderDetailItem> items = orders.get(mode);
        // A stored list comes back as the stored instance, so changing it changes the account; a
        // missing mode gives a new empty list that isn't kept.
        return items != null ? items : new ArrayList<>();
    }

    private List<CTMEPositionItem> allPositions(String mode) {
        List<CTMEPositionItem> items = positions.get(mode);
        return items != null ? items : new ArrayList<>();
    }
}
