/*
 * Shared string arrays: account type names, screen section keys and empty arrays, all implicitly
 * public static final as interface fields.
 */
package app.util;

public interface AccountSections {
    String[] emptyAccountList = new String[0];
    String[] accountTypes = {"EXCHANGE", "FUTURES", "FUT_USDC"};
    String[] accountTypesCopy = new String[]{"EXCHANGE", "FUTURES", "FUT_USDC"};
    String[] accountTypesCopy2 = new String[]{"EXCHANGE", "FUTURES", "FUT_USDC"};
    String[] sectionNames = {"buy_section", "sell_section", "orders_section", "wallet_section", "markets_section", "trading_bots_section"};
    String[] emptyAccountList2 = new String[0];
}
