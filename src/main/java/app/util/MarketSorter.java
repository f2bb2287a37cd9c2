/*
 * Sorts a list of market summaries in place by a mode string that is matched regardless of case.
 * Name modes compare currency strings, price modes the last price and increment modes the price
 * increment, each through its own private comparator. The recent modes either reverse the list's
 * current order or leave it as it is. A null mode or list, or an unknown mode, does nothing, and
 * exceptions thrown during sorting are swallowed.
 */
package app.util;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.MarketSummaryItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public abstract class MarketSorter {
    /**
     * Returns at once when either argument is null.
     */
    public static void sortMarkets(String sort, ArrayList items) {
        if (sort != null && items != null) {
            try {
                // The suffixes do not mean one direction for all modes: name_top_down sorts A to
                // Z, while price_top_down and increment_top_down put the largest value first.
                if (sort.equalsIgnoreCase("name_top_down")) {
                    Collections.sort(items, new NameAscComparator());
                } else if (sort.equalsIgnoreCase("name_down_top")) {
                    Collections.sort(items, new NameDescComparator());
                } else if (sort.equalsIgnoreCase("price_top_down")) {
                    Collections.sort(items, new PriceDescComparator());
                } else if (sort.equalsIgnoreCase("price_down_top")) {
                    Collections.sort(items, new PriceAscComparator());
                } else if (sort.equalsIgnoreCase("increment_top_down")) {
                    Collections.sort(items, new IncrementDescComparator());
                } else if (sort.equalsIgnoreCase("increment_down_top")) {
                    Collections.sort(items, new IncrementAscComparator());
                } else if (sort.equalsIgnoreCase("recent_top_down")) {
                    // Reverses whatever order the list has now, so two calls in a row restore it.
                    Collections.reverse(items);
                } else if (sort.equalsIgnoreCase("recent_down_top")) {
                    // list is kept in its current order
                }
            } catch (Exception ignored) {}
        }
    }


    /**
     * Sorts A to Z by currency with String.compareTo, so case matters: "ZRX" sorts before "btc"
     * because uppercase letters come first.
     */
    private static class NameAscComparator implements Comparator<MarketSummaryItem> {
        public int compare(MarketSummaryItem a, MarketSummaryItem b) {
            if (a != null && b != null) {
                if (a.getCurrency() != null && b.getCurrency() != null)
                    return a.getCurrency().compareTo(b.getCurrency());
            }
            boolean aNull = a == null || a.getCurrency() == null;
            boolean bNull = b == null || b.getCurrency() == null;
            // A null item or null currency counts as missing. Two missing entries are equal, and a
            // missing entry goes after a present one: (missing, "BTC") returns 1.
            return aNull == bNull ? 0 : (aNull ? 1 : -1);
        }
    }

    /**
     * Sorts Z to A by currency, with missing entries first.
     */
    private static class NameDescComparator implements Comparator<MarketSummaryItem> {
        public int compare(MarketSummaryItem a, MarketSummaryItem b) {
            if (a != null && b != null) {
                if (b.getCurrency() != null && a.getCurrency() != null)
                    return b.getCurrency().compareTo(a.getCurrency());
            }
            boolean aNull = a == null || a.getCurrency() == null;
            boolean bNull = b == null || b.getCurrency() == null;
            // The sign is mirrored from the ascending comparator: (missing, "BTC") returns -1, so
            // missing entries lead and the result is the exact reverse of name_top_down.
            return aNull == bNull ? 0 : (bNull ? 1 : -1);
        }
    }

    /**
     * Puts the largest last price first, so 2.5 comes before 1.0; a null item compares equal to
     * anything.
     */
    private static class PriceDescComparator implements Comparator<MarketSummaryItem> {
        public int compare(MarketSummaryItem a, MarketSummaryItem b) {
            if (a != null && b != null) {
                if (a.getLast() > b.getLast())
                    return -1;
                else if (a.getLast() < b.getLast())
                    return 1;
            }
            return 0;
        }
    }

    /**
     * Puts the smallest last price first, using the same tests as PriceDescComparator with the
     * operands swapped.
     */
    private static class PriceAscComparator implements Comparator<MarketSummaryItem> {
        public int compare(MarketSummaryItem a, MarketSummaryItem b) {
            if (a != null && b != null) {
                if (b.getLast() > a.getLast())
                    return -1;
                else if (b.getLast() < a.getLast())
                    return 1;
            }
            return 0;
        }
    }

    /**
     * Puts the largest price increment first, so 0.01 comes before 0.0001; a null item compares
     * equal to anything.
     */
    private static class IncrementDescComparator implements Comparator<MarketSummaryItem> {
        public int compare(MarketSummaryItem a, MarketSummaryItem b) {
            if (a!= null && b != null) {
                if (a.getPriceIncrement() > b.getPriceIncrement())
                    return -1;
                else if (a.getPriceIncrement() < b.getPriceIncrement())
                    return 1;
            }
            return 0;
        }
    }

    /**
     * Puts the smallest price increment first, using the descending tests with the operands
     * swapped.
     */
    private static class IncrementAscComparator implements Comparator<MarketSummaryItem> {
        public int compare(MarketSummaryItem a, MarketSummaryItem b) {
            if (a!= null && b != null) {
                if (b.getPriceIncrement() > a.getPriceIncrement())
                    return -1;
                else if (b.getPriceIncrement() < a.getPriceIncrement())
                    return 1;
            }
            return 0;
        }
    }
}
