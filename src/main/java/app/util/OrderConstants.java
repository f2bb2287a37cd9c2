/*
 * Order type names, price reference types and several empty arrays, all as public static final
 * constants.
 */
package app.util;

public interface OrderConstants {
    String[] orderTypes = {"LIMIT", "MARKET", "STOP_LOSS_LIMIT", "STOP_LOSS", "TAKE_PROFIT_LIMIT", "TAKE_PROFIT"};
    String[] unusedOrderList = new String[0];
    String[] unusedOrderList2 = new String[0];
    String[] unusedOrderList3 = new String[0];
    String[] priceTypes = {"LAST_PRICE", "MARK_PRICE"};
    String[] unusedOrderList4 = new String[0];
}
