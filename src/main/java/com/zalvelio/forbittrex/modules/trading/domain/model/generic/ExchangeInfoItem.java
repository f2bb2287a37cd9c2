/*
 * Describes one tradable market as a mutable record: its symbol, trading mode and currencies, size
 * and price rules, leverage, order types with their subtypes, recent prices, display names and the
 * symbols used for fiat conversion. Most members read or write a single field. The rest derive a
 * value from several fields. They choose the settle, quote, size and unit currency from the
 * isInverse and isQuanto flags, pick the display name from titleIsSymbol, and build string keys by
 * joining symbol or a fiat symbol to tradingMode. copyFrom gives this item new top-level lists and
 * a new map, while clone shares them with the original.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderSubType;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests.KTOrderType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import app.util.AppConstants;
import app.util.FormatUtils;
import app.util.StringResources;

public class ExchangeInfoItem implements Cloneable {
    /**
     * Compared with "USDC", ignoring case, by isUsdcTrading.
     */
    String tradingMarket = "";
    String market = "";
    int allowedDecimals = 0;
    int allowedPriceDecimals = 0;
    int allowedPriceDecimalsTick = 0;
    double allowedAmountLot = 0;
    String minTrade = "";
    String minPrice = "";
    String minUnits = "";
    double lotSize = 0;
    String pairName = "";
    ArrayList<String> buyLeverage = new ArrayList<>();
    ArrayList<String> sellLeverage = new ArrayList<>();
    double maxLeverage = 0;
    double tickSize = 0;
    private boolean isMarginTradingAllowed = false;
    private boolean isIsoMarginTradingAllowed = false;
    /**
     * Order type names as plain strings; isOcoSupported searches this list as well as
     * newOrderTypes, while getOrderTypeNames reads only newOrderTypes.
     */
    ArrayList<String> orderTypes = new ArrayList<>();
    ArrayList<KTOrderType> newOrderTypes = new ArrayList<>();
    /**
     * Subtypes per order type value, read by getOrderSubTypes, getFirstOrderSubType,
     * getOrderSubTypeNames and hasMultipleTrailingStopSubTypes; a missing key gives null from
     * getOrderSubTypes and no subtypes in the others.
     */
    HashMap<AppConstants.OrderTypeValue, ArrayList<KTOrderSubType>> newOrderSubTypes = new HashMap<>();
    boolean trailingStopAvailable = false;
    /**
     * Trailing stop step in basis points; getTrailingStopPercent turns the default 10 into 10 ×
     * 0.0001 × 100, about 0.1 percent.
     */
    int trailingStopPercIncrBIPs = 10;
    String instrumentId = "";
    String contractVal = "";
    double contractSize = 0;
    /**
     * When set, getSizeCurrency and getEffectiveSettleCurrency fall back to baseCurrency and
     * getUnitLabel gives quoteCurrency, the reverse of their non-inverse results;
     * getEffectiveQuoteCurrency then ignores the quanto currency.
     */
    boolean isInverse;
    String contractCurrency = "";
    String pair = "";
    String symbol = "";
    long expireDate;
    String settleCurrency = "";
    String quoteCurrency = "";
    String baseCurrency = "";
    double takerFee = 0;
    String prettyTradingMarket = "";
    String prettyMarket = "";
    String marketTag = "";
    String marketShortTag = "";
    String currencyName = "";
    String coinIcon = "";
    boolean isFavorite = false;
    boolean isInverseFutures;
    boolean isInversePerpetual;
    boolean isUSDTPerpetual;
    /**
     * Only changes getEffectiveQuoteCurrency, and only when quoteQuantoCurrency is non-empty and
     * isInverse is false.
     */
    boolean isQuanto;
    String rootSymbol = "";
    double maintMargin = 0;
    double fundingRate = 0;
    String fundingDate = "";
    long fundingDateTS = 0;
    double multiplier = 0;
    double markPrice = 0;
    double askPrice = 0;
    double bidPrice = 0;
    double lastPrice = 0;
    double underlyingToPositionMultiplier = 0;
    /**
     * When true, getDisplaySymbol shows symbol instead of prettyMarket and
     * getTradingMarketPrettyName returns an empty string.
     */
    boolean titleIsSymbol;
    boolean showSettleCurrencyIcon;
    /**
     * Takes priority over isInverse in getUnitLabel, which then returns the localized short word
     * for contracts.
     */
    boolean unitsAreContracts = false;
    String underlying = "";
    /**
     * Numeric form of minTrade, rewritten by each setMinTrade call; isMinQuantityNumeric treats
     * only values above zero as known.
     */
    double minAmount = 0;
    double quotePrecision = 0;
    double maxOrderQty = 0;
    double maxMktOrderQty = 0;
    String marketPrettySymbol = "";
    String tradingMarketPrettySymbol = "";
    /**
     * Joined into getSymbolKey and the fiat keys and used to select the default symbol, so one
     * symbol gets a distinct key per mode: "BTCUSDT" gives "BTCUSDT_EXCHANGE" here and
     * "BTCUSDT_FUTURES" in mode FUTURES.
     */
    String tradingMode = "EXCHANGE";
    String symbolAux = "";

    /**
     * Joined to tradingMode by getFiatQuoteKey and getFiatExchangeKey in the same form as
     * getSymbolKey.
     */
    String fiatQuoteSymbol = "";
    String fiatBaseSymbol = "";
    String fiatExchangeSymbol = "";
    boolean fiatQuoteSymbolInverted = false;
    boolean fiatBaseSymbolInverted = false;
    boolean fiatExchangeSymbolInverted = false;
    boolean notAvailableInExchange = false;
    String quoteQuantoCurrency = "";
    boolean notAvailableForScalping = false;

    /**
     * Overwrites this item with the values of toClone and returns this for chaining; a null
     * argument leaves everything unchanged. Fields not assigned below, such as contractCurrency,
     * fundingDateTS, unitsAreContracts, the fiat inverted flags and notAvailableInExchange, keep
     * this item's own values.
     */
    public ExchangeInfoItem copyFrom(ExchangeInfoItem toClone) {
        if (toClone != null) {
            this.tradingMarket = toClone.tradingMarket;
            this.market = toClone.market;
            this.allowedDecimals = toClone.allowedDecimals;
            this.allowedPriceDecimals = toClone.allowedPriceDecimals;
            this.allowedPriceDecimalsTick = toClone.allowedPriceDecimalsTick;
            this.allowedAmountLot = toClone.allowedAmountLot;
            this.minTrade = toClone.minTrade;
            this.minPrice = toClone.minPrice;
            this.minUnits = toClone.minUnits;
            this.lotSize = toClone.lotSize;
            this.pairName = toClone.pairName;
            // New lists are built so later adds or removes on either item do not reach the other,
            // though the elements themselves are shared.
            this.buyLeverage = new ArrayList<>();
            this.buyLeverage.addAll(toClone.buyLeverage);
            this.sellLeverage = new ArrayList<>();
            this.sellLeverage.addAll(toClone.sellLeverage);
            this.maxLeverage = toClone.maxLeverage;
            this.tickSize = toClone.tickSize;
            this.isMarginTradingAllowed = toClone.isMarginTradingAllowed;
            this.isIsoMarginTradingAllowed = toClone.isIsoMarginTradingAllowed;
            this.orderTypes = new ArrayList<>();
            this.orderTypes.addAll(toClone.orderTypes);
            this.newOrderTypes = new ArrayList<>();
            this.newOrderTypes.addAll(toClone.newOrderTypes);
            // putAll copies only the key-to-list pairs, so both items point at the same subtype
            // lists and a change to one of those lists shows up in both.
            this.newOrderSubTypes = new HashMap<>();
            this.newOrderSubTypes.putAll(toClone.newOrderSubTypes);
            this.trailingStopAvailable = toClone.trailingStopAvailable;
            this.trailingStopPercIncrBIPs = toClone.trailingStopPercIncrBIPs;
            this.instrumentId = toClone.instrumentId;
            this.contractVal = toClone.contractVal;
            this.contractSize = toClone.contractSize;
            this.isInverse = toClone.isInverse;
            this.pair = toClone.pair;
            this.symbol = toClone.symbol;
            this.expireDate = toClone.expireDate;
            this.settleCurrency = toClone.settleCurrency;
            this.quoteCurrency = toClone.quoteCurrency;
            this.baseCurrency = toClone.baseCurrency;
            this.takerFee = toClone.takerFee;
            this.prettyTradingMarket = toClone.prettyTradingMarket;
            this.prettyMarket = toClone.prettyMarket;
            this.marketTag = toClone.marketTag;
            this.marketShortTag = toClone.marketShortTag;
            this.currencyName = toClone.currencyName;
            this.coinIcon = toClone.coinIcon;
            this.isFavorite = toClone.isFavorite;
            this.isQuanto = toClone.isQuanto;
            this.rootSymbol = toClone.rootSymbol;
            this.maintMargin = toClone.maintMargin;
            this.fundingRate = toClone.fundingRate;
            this.fundingDate = toClone.fundingDate;
            this.multiplier = toClone.multiplier;
            this.markPrice = toClone.markPrice;
            this.askPrice = toClone.askPrice;
            this.bidPrice = toClone.bidPrice;
            this.lastPrice = toClone.lastPrice;
            this.underlyingToPositionMultiplier = toClone.underlyingToPositionMultiplier;
            this.titleIsSymbol = toClone.titleIsSymbol;
            this.showSettleCurrencyIcon = toClone.showSettleCurrencyIcon;
            this.underlying = toClone.underlying;
            this.minAmount = toClone.minAmount;
            this.isInversePerpetual = toClone.isInversePerpetual;
            this.isUSDTPerpetual = toClone.isUSDTPerpetual;
            this.isInverseFutures = toClone.isInverseFutures;
            this.marketPrettySymbol = toClone.marketPrettySymbol;
            this.tradingMarketPrettySymbol = toClone.tradingMarketPrettySymbol;
            this.tradingMode = toClone.tradingMode;
            this.symbolAux = toClone.symbolAux;
            this.fiatQuoteSymbol = toClone.fiatQuoteSymbol;
            this.fiatBaseSymbol = toClone.fiatBaseSymbol;
            this.fiatExchangeSymbol = toClone.fiatExchangeSymbol;
        }

        return this;
    }

    public String getMinUnits() {
        return minUnits;
    }

    public void setMinUnits(String minUnits) {
        this.minUnits = minUnits;
    }

    /**
     * Returns the stored list itself, so changes made through it alter this item.
     */
    public ArrayList getOrderTypes() {
        return orderTypes;
    }

    /**
     * Keeps the caller's list by reference, unlike setNewOrderTypes, which copies the elements
     * into its own list.
     */
    public void setOrderTypes(ArrayList orderTypes) {
        this.orderTypes = orderTypes;
    }

    public ArrayList getNewOrderTypes() {
        return newOrderTypes;
    }

    /**
     * Refills the existing list instead of replacing it, so anyone holding the list from
     * getNewOrderTypes sees the new contents. Because clearing comes first, passing that same list
     * in leaves it empty. A null argument also ends with an empty list, as the failing addAll is
     * swallowed.
     */
    public void setNewOrderTypes(ArrayList newOrderTypes) {
        try {
            this.newOrderTypes.clear();
        } catch (Exception e) {
            // Reached when the field is null, giving a fresh list to fill.
            this.newOrderTypes = new ArrayList<>();
        }
        try {
            this.newOrderTypes.addAll(newOrderTypes);
        } catch (Exception e) {

        }
    }

    /**
     * Empties the map first, then copies every entry of newSubTypesMap with its list as it is;
     * with a null argument the map is already cleared when the call fails.
     */
    public void setNewOrderSubTypes(HashMap newSubTypesMap) {
        this.newOrderSubTypes.clear();
        Set<Map.Entry> set = newSubTypesMap.entrySet();
        for (Map.Entry<AppConstants.OrderTypeValue, ArrayList<KTOrderSubType>> entry : set) {
            this.newOrderSubTypes.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Returns the stored list itself, or null when the type has no entry.
     */
    public ArrayList getOrderSubTypes(AppConstants.OrderTypeValue orderType) {
        return newOrderSubTypes.get(orderType);
    }

    /**
     * Gives null both when the type has no entry and when its list is empty; otherwise the first
     * subtype in list order.
     */
    public KTOrderSubType getFirstOrderSubType(AppConstants.OrderTypeValue orderType) {
        ArrayList<KTOrderSubType> orderSubTypes = getOrderSubTypes(orderType);
        if(orderSubTypes != null && !orderSubTypes.isEmpty()) {
            return (KTOrderSubType) orderSubTypes.get(0);
        }
        return null;
    }

    /**
     * Builds a new list of names in the order of newOrderTypes; the orderTypes strings are not
     * included, and a null list yields an empty result.
     */
    public ArrayList getOrderTypeNames() {
        ArrayList<String> orderTypeNames = new ArrayList<>();
        if(newOrderTypes != null){
            for (KTOrderType orderType : newOrderTypes) {
                orderTypeNames.add(orderType.getName());
            }
        }
        return orderTypeNames;
    }

    /**
     * Looks up the subtypes by orderType.getType(), so order types with the same type value share
     * one name list; no entry or an empty list gives an empty result.
     */
    public ArrayList getOrderSubTypeNames(KTOrderType orderType) {
        ArrayList<String> orderSubTypeNames = new ArrayList<>();
        if(newOrderSubTypes != null) {
            ArrayList<KTOrderSubType> orderSubTypes = newOrderSubTypes.get(orderType.getType());
            if(orderSubTypes != null && !orderSubTypes.isEmpty()) {

                for (KTOrderSubType subType : orderSubTypes) {
                    orderSubTypeNames.add(subType.getName());
                }
            }
        }
        return orderSubTypeNames;
    }

    public double getLotSize() {
        return lotSize;
    }

    public void setLotSize(double lotSize) {
        this.lotSize = lotSize;
    }

    public double getAllowedAmountLot() {
        return allowedAmountLot;
    }

    public void setAllowedAmountLot(double allowedAmountLot) {
        this.allowedAmountLot = allowedAmountLot;
    }

    public String getTradingMarket() {
        return tradingMarket;
    }

    public void setTradingMarket(String tradingMarket) {
        this.tradingMarket = tradingMarket;
    }

    public String getMarket() {
        return market;
    }

    public void setMarket(String market) {
        this.market = market;
    }

    public int getAllowedDecimals() {
        return allowedDecimals;
    }

    public void setAllowedDecimals(int allowedDecimals) {
        this.allowedDecimals = allowedDecimals;
    }

    public int getAllowedPriceDecimals() {
        return allowedPriceDecimals;
    }

    public void setAllowedPriceDecimals(int allowedPriceDecimals) {
        this.allowedPriceDecimals = allowedPriceDecimals;
    }

    public String getMinTrade() {
        return minTrade;
    }

    /** The smallest order quantity the exchange gives, kept as text and as its number. */
    public void setMinTrade(String minTrade) {
        this.minTrade = minTrade;
        // Keeps minAmount in step with minTrade; what parseDoubleSafe returns for text that is not
        // a number decides whether isMinQuantityNumeric then reports true.
        this.minAmount = FormatUtils.parseDoubleSafe(minTrade);
    }

    public String getMinPrice() {
        return minPrice;
    }

    public double getTickSize() {
        return tickSize;
    }

    public void setTickSize(double tickSize) {
        this.tickSize = tickSize;
    }

    public double getTakerFee() {
        return takerFee;
    }

    public void setTakerFee(double takerFee) {
        this.takerFee = takerFee;
    }

    public String getMarketTag() {
        return marketTag;
    }

    public void setMarketTag(String marketTag) {
        this.marketTag = marketTag;
    }

    public String getMarketShortTag() {
        return marketShortTag;
    }

    public void setMarketShortTag(String marketShortTag) {
        this.marketShortTag = marketShortTag;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    public void setCurrencyName(String currencyName) {
        this.currencyName = currencyName;
    }

    public String getPrettyMarket() {
        return prettyMarket;
    }

    public String getDisplaySymbol() {
        return isTitleIsSymbol() ? symbol : prettyMarket;
    }

    /**
     * Same result as getEffectiveQuoteCurrency, so the displayed quote follows the inverse and
     * quanto rules.
     */
    public String getDisplayQuoteCurrency() {
        return getEffectiveQuoteCurrency();
    }

    public void setPrettyMarket(String prettyMarket) {
        this.prettyMarket = prettyMarket;
    }

    public String getContractVal() {
        return contractVal;
    }

    public void setContractVal(String contractVal) {
        this.contractVal = contractVal;
    }

    public String getCoinIcon() {
        return coinIcon;
    }

    public void setCoinIcon(String coinIcon) {
        this.coinIcon = coinIcon;
    }

    public long getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(long expireDate) {
        this.expireDate = expireDate;
    }

    public String getBaseCurrency() {
        return baseCurrency;
    }

    public void setBaseCurrency(String baseCurrency) {
        this.baseCurrency = baseCurrency;
    }

    public String getQuoteCurrency() {
        return quoteCurrency;
    }

    public void setQuoteCurrency(String quoteCurrency) {
        this.quoteCurrency = quoteCurrency;
    }

    public String getPrettyTradingMarket() {
        return prettyTradingMarket;
    }

    public void setPrettyTradingMarket(String prettyTradingMarket) {
        this.prettyTradingMarket = prettyTradingMarket;
    }

    public double getContractSize() {
        return contractSize;
    }

    public double getMaxLeverage() {
        return maxLeverage;
    }

    public void setMaxLeverage(double maxLeverage) {
        this.maxLeverage = maxLeverage;
    }

    public boolean isMarginTradingAllowed() {
        return isMarginTradingAllowed;
    }

    public void setMarginTradingAllowed(boolean marginTradingAllowed) {
        isMarginTradingAllowed = marginTradingAllowed;
    }

    /**
     * Formats the percent from getTrailingStopPercent and returns the index of its first "1": text
     * "0.1" gives 2, while text with no 1 digit, such as "0.25", gives -1.
     */
    public int getTrailingStopPrecision() {
        String tsPercent = FormatUtils.formatPlainValue(getTrailingStopPercent());
        return tsPercent.indexOf("1");
    }

    /**
     * Converts basis points to percent: times 0.0001 gives a fraction and times 100 a percent, so
     * 25 becomes about 0.25; double arithmetic may leave a tiny rounding tail.
     */
    public double getTrailingStopPercent() {
        return ((trailingStopPercIncrBIPs * 0.0001) * 100);
    }

    public boolean isInverseFutures() {
        return isInverseFutures;
    }

    /**
     * True only with two or more trailing stop subtypes; a missing entry or a single one gives
     * false.
     */
    public boolean hasMultipleTrailingStopSubTypes() {
        ArrayList<KTOrderSubType> tsSubTypes = newOrderSubTypes.get(AppConstants.OrderTypeValue.TRAILING_STOP);
        return (tsSubTypes!=null && tsSubTypes.size() > 1);
    }

    public boolean isInverse() {
        return isInverse;
    }

    public boolean isInversePerpetual() {
        return isInversePerpetual;
    }

    public void setFavorite(boolean favorite) {
        isFavorite = favorite;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public double getMultiplier() {
        return multiplier;
    }

    public void setMultiplier(double multiplier) {
        this.multiplier = multiplier;
    }

    public boolean isUSDTPerpetual() {
        return isUSDTPerpetual;
    }

    public String getSettleCurrency() {
        return settleCurrency;
    }

    /**
     * A non-empty settleCurrency wins and is upper-cased. Otherwise inverse markets settle in
     * baseCurrency and the rest in quoteCurrency, both returned in their stored case. For
     * settleCurrency "" with isInverse set and baseCurrency "BTC", the result is "BTC".
     */
    public String getEffectiveSettleCurrency() {
        if (FormatUtils.isNotEmpty(settleCurrency)) return settleCurrency.toUpperCase();
        if (isInverse) return baseCurrency;
        return quoteCurrency;
    }

    /**
     * isInverse is checked first, so an inverse quanto market still returns quoteCurrency;
     * quoteQuantoCurrency is used only for a non-inverse quanto market with a non-empty value.
     */
    public String getEffectiveQuoteCurrency() {
        if (isInverse) return quoteCurrency;
        if (isQuanto && FormatUtils.isNotEmpty(quoteQuantoCurrency)) return quoteQuantoCurrency;
        return quoteCurrency;
    }

    public boolean isQuanto() {
        return isQuanto;
    }

    public void setSettleCurrency(String settleCurrency) {
        this.settleCurrency = settleCurrency;
    }

    public double getFundingRate() {
        return fundingRate;
    }

    public long getFundingDateTs() {
        return fundingDateTS;
    }

    public void setAskPrice(double askPrice) {
        this.askPrice = askPrice;
    }

    public void setBidPrice(double bidPrice) {
        this.bidPrice = bidPrice;
    }

    public double getLastPrice() {
        return lastPrice;
    }

    public void setLastPrice(double lastPrice) {
        this.lastPrice = lastPrice;
    }

    public boolean isTitleIsSymbol() {
        return titleIsSymbol;
    }

    public boolean isShowSettleCurrencyIcon() {
        return showSettleCurrencyIcon;
    }

    public boolean isUnitsAreContracts() {
        return unitsAreContracts;
    }

    public String getMarketPrettySymbol() {
        return marketPrettySymbol;
    }

    public String getTradingMarketPrettySymbol() {
        return tradingMarketPrettySymbol;
    }

    /**
     * Empty when titleIsSymbol is set, matching getDisplaySymbol, which then shows the symbol.
     */
    public String getTradingMarketPrettyName() {
        return isTitleIsSymbol() ? "" : prettyTradingMarket;
    }

    public String getContractCurrency() {
        return contractCurrency;
    }

    public boolean isNotAvailableInExchange() {
        return notAvailableInExchange;
    }

    public void setNotAvailableInExchange(boolean notAvailableInExchange) {
        this.notAvailableInExchange = notAvailableInExchange;
    }

    public boolean isAvailableInExchange() {
        return !notAvailableInExchange;
    }

    public String getTradingMode() {
        return tradingMode;
    }

    public void setTradingMode(String tradingMode) {
        this.tradingMode = tradingMode;
    }

    public void setTitleIsSymbol(boolean titleIsSymbol) {
        this.titleIsSymbol = titleIsSymbol;
    }

    public String getSymbolAux() {
        return symbolAux;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public boolean isQuoteFiat() {
        return FormatUtils.isFiatCurrency(quoteCurrency);
    }

    /**
     * Joins symbol and tradingMode with an underscore, so "ETHUSDT" in mode "MARGIN" gives
     * "ETHUSDT_MARGIN"; a null part appears as the text "null".
     */
    public String getSymbolKey() {
        return symbol + "_" + tradingMode;
    }

    public String getFiatQuoteKey() {
        return fiatQuoteSymbol + "_" + tradingMode;
    }

    public String getFiatExchangeKey() {
        return fiatExchangeSymbol + "_" + tradingMode;
    }

    public String getFiatQuoteSymbol() {
        return fiatQuoteSymbol;
    }

    public void setFiatQuoteSymbol(String fiatQuoteSymbol) {
        this.fiatQuoteSymbol = fiatQuoteSymbol;
    }

    public boolean isFiatQuoteSymbolInverted() {
        return fiatQuoteSymbolInverted;
    }

    public void setFiatQuoteSymbolInverted(boolean fiatQuoteSymbolInverted) {
        this.fiatQuoteSymbolInverted = fiatQuoteSymbolInverted;
    }

    public void setFiatBaseSymbol(String fiatBaseSymbol) {
        this.fiatBaseSymbol = fiatBaseSymbol;
    }

    public void setFiatBaseSymbolInverted(boolean fiatBaseSymbolInverted) {
        this.fiatBaseSymbolInverted = fiatBaseSymbolInverted;
    }

    public String getFiatExchangeSymbol() {
        return fiatExchangeSymbol;
    }

    public void setFiatExchangeSymbol(String fiatExchangeSymbol) {
        this.fiatExchangeSymbol = fiatExchangeSymbol;
    }

    public boolean isFiatExchangeSymbolInverted() {
        return fiatExchangeSymbolInverted;
    }

    public void setFiatExchangeSymbolInverted(boolean fiatExchangeSymbolInverted) {
        this.fiatExchangeSymbolInverted = fiatExchangeSymbolInverted;
    }

    /**
     * Compares tradingMarket, not symbol or tradingMode, with "USDC", ignoring case.
     */
    public boolean isUsdcTrading() {
        return "USDC".equalsIgnoreCase(tradingMarket);
    }

    /**
     * Only the three futures modes count, ignoring case; a null mode, EXCHANGE and MARGIN give
     * false.
     */
    public boolean isFutures() {
        return tradingMode != null && (
                tradingMode.equalsIgnoreCase("FUTURES") ||
                tradingMode.equalsIgnoreCase("FUT_USDC") ||
                tradingMode.equalsIgnoreCase("FUT_COIN_M")
        );
    }

    /**
     * isInverse picks baseCurrency; every other case, quanto included, gives quoteCurrency.
     */
    public String getSizeCurrency() {
        if (isInverse) return baseCurrency;
        if (isQuanto) return quoteCurrency;
        return quoteCurrency;
    }

    /**
     * Contracts take priority. After that the choice is the reverse of getSizeCurrency:
     * quoteCurrency for inverse markets and baseCurrency otherwise.
     */
    public String getUnitLabel() {
        if (unitsAreContracts) return StringResources.getString(R.string.contracts_short);
        if (isInverse) return quoteCurrency;
        return baseCurrency;
    }

    public boolean hasSymbol() {
        return !(symbol == null || symbol.isEmpty());
    }

    /**
     * Matches on symbol and tradingMode alone, ignoring case, so other fields such as prices may
     * differ. A null other, or one with a null or empty symbol or mode, is never the same, and any
     * exception also gives false.
     */
    public boolean isSameInstrument(ExchangeInfoItem other) {
        if (other == null) return false;
        try {
            if (other.getSymbol() == null || other.getSymbol().isEmpty() || other.getTradingMode() == null || other.getTradingMode().isEmpty()) return false;
            if (!other.getSymbol().equalsIgnoreCase(this.symbol)) return false;
            if (!other.getTradingMode().equalsIgnoreCase(this.tradingMode)) return false;
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    public boolean isExchangeMode() {
        return tradingMode != null && tradingMode.equalsIgnoreCase("EXCHANGE");
    }

    /**
     * Compares symbol, ignoring case, with the default for the current mode; a null symbol gives
     * false.
     */
    public boolean isDefaultSymbol() {
        String defaultSymbol = getDefaultSymbolForMode();
        return defaultSymbol.equalsIgnoreCase(this.symbol);
    }

    /**
     * Every mode gives "BTCUSDT" except "FUT_USDC", which gives "BTCPERP", and unlisted modes keep
     * the initial value. tradingMode must not be null here, since equalsIgnoreCase is called on
     * it.
     */
    public String getDefaultSymbolForMode() {
        String defaultSymbolForMode = "BTCUSDT";
        if(tradingMode.equalsIgnoreCase("EXCHANGE") ||
                tradingMode.equalsIgnoreCase("MARGIN") ||
                tradingMode.equalsIgnoreCase("FUTURES")) {
            defaultSymbolForMode = "BTCUSDT";
        } else if (tradingMode.equalsIgnoreCase("FUT_USDC")) {
            defaultSymbolForMode = "BTCPERP";
        } else if (tradingMode.equalsIgnoreCase("FUT_COIN_M")) {
            defaultSymbolForMode = "BTCUSDT";
        }

        return defaultSymbolForMode;
    }

    public boolean isNotAvailableForScalping() {
        return notAvailableForScalping;
    }

    /**
     * The quote is itself a dollar currency (USDT, USDC or USD), so this item's own price is its
     * fiat quote; other items are valued through their quote currency's USDT pair.
     */
    public boolean hasQuoteCurrency() {
        // The quote is normalized before comparing, so USDT and USDC match in any case, and any
        // other dollar form is left to FormatUtils.isUsd.
        String quote = FormatUtils.normalizeSymbolCurrency(quoteCurrency);
        return "USDT".equalsIgnoreCase(quote) || "USDC".equalsIgnoreCase(quote) || FormatUtils.isUsd(quote);
    }

    /**
     * Changes the results of the settle, quote, size and unit currency getters, which all branch
     * on this flag.
     */
    public void setInverse(boolean inverse) {
        this.isInverse = inverse;
    }

    /** The quantity step: the lot size as text, or "" when the market has none. */
    public String getStepSize() {
        // Zero and negative lot sizes both count as no step.
        return lotSize > 0 ? FormatUtils.formatPlainValue(lotSize) : "";
    }

    public double getMinQuantityValue() {
        return minAmount;
    }

    /** True when the smallest order size is known as a number. */
    public boolean isMinQuantityNumeric() {
        return minAmount > 0;
    }

    /** OCO orders are possible when the market lists them among its order types. */
    public boolean isOcoSupported() {
        // Either list is enough: a string "OCO" in orderTypes, in any case, or an entry of type
        // OCO in newOrderTypes. Null lists are skipped, and no match gives false.
        if (orderTypes != null) {
            for (String type : orderTypes) {
                if ("OCO".equalsIgnoreCase(type)) return true;
            }
        }
        if (newOrderTypes != null) {
            for (KTOrderType type : newOrderTypes) {
                if (type.getType() == AppConstants.OrderTypeValue.OCO) return true;
            }
        }
        return false;
    }
}
