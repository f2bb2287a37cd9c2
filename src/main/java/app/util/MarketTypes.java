/*
 * Market type names kept as constants, starting with ALL.
 */
package app.util;

public interface MarketTypes {
    String[] marketTypes = {"ALL", "EXCHANGE", "MARGIN", "FUTURES", "VIRTUAL"};
}
