/*
 * Holds one income record with its symbol, ids, income amount and type, info, asset and time, and
 * exposes getters for five of these fields.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

public class TransactionHistoryResponse {
    String symbol,tradeId,income,incomeType,info,asset,tranId;
    long time;

    public String getAsset() {return asset;}
    public String getIncome() {return income;}
    public String getIncomeType() {return incomeType;}
    public String getSymbol() {return symbol;}
    public long getTime() {return time;}
}
