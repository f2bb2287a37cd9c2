/*
 * Holds one currency's balance as shown to the user: coin and fiat amounts, locked and borrowed
 * sums, margin and futures figures, a trading-market side and an expanded flag. Gson can fill
 * Available, Borrowed, Interest and NetAsset from JSON keys; the other fields carry no annotation
 * and are mostly set through setters after construction. Both constructors apply the same
 * defaults, zeros, empty strings and the BALANCE_EXCHANGE type; the three-argument one also takes
 * symbol, long name and balance. Some setters write a field under another name, so setPrice and
 * setLast share one field and setOnOrders and setLocked another, and the later call wins.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

import com.google.gson.annotations.SerializedName;

public class CurrencyBalanceItem {
    /**
     * Zero from this initializer in both constructors, since neither assigns it; setFiatRate is
     * its only writer here.
     */
    private double mFiatRate = 0;
    private String mCurrency;
    private String mCurrencyLong;
    private double mBalance;

    /**
     * These four annotated fields take their JSON keys; unannotated fields would be matched by
     * their own names, such as mBalance.
     */
    @SerializedName("Available")
    double available;

    @SerializedName("Borrowed")
    double borrowed;

    @SerializedName("Interest")
    double interest;

    private double mBalanceCrypto;
    private double mBalanceFiat;
    private double mPriceFiat;
    private double mBalanceIncrement;

    private double mLocked;
    private BalanceItemType mType;
    private boolean mIsExpanded;

    boolean mWithTradingMarket;
    String mTradingMarket;
    private double mTradingMarketBalance;
    private double mTradingMarketBalanceCrypto;
    private double mTradingMarketBalanceFiat;
    private double mBorrowedCrypto;
    private double mBorrowedFiat;
    private double mMargin;
    private double mOrderMargin;

    double availableWithdraw;
    double availableMargin;
    double realizedPNL;
    double unrealizedPNL;
    double usedMargin;
    double walletBalance;

    double equityValue;

    double trMarketBorrowed;
    double trMarketEquityValue;
    double trInterest;
    double marginLevel;

    @SerializedName("NetAsset")
    double netAsset;

    /**
     * Gson uses this no-argument constructor when present, so keys missing from the JSON leave
     * these defaults in place.
     */
    public CurrencyBalanceItem() {
        mCurrency = "";
        mCurrencyLong = "";
        mBalance = 0;

        mBalanceCrypto = 0;
        mBalanceFiat = 0;
        mPriceFiat = 0;
        mBalanceIncrement = 0;

        mLocked = 0;
        mType = BalanceItemType.BALANCE_EXCHANGE;
        mIsExpanded = false;

        mWithTradingMarket = false;
        mTradingMarket = "";
        mTradingMarketBalance = 0;

        mTradingMarketBalanceCrypto = 0;
        mTradingMarketBalanceFiat = 0;
        mBorrowedCrypto = 0;
        mBorrowedFiat = 0;
        mMargin = 0;
        mOrderMargin = 0;

        // Fields not listed here keep Java defaults: numbers such as walletBalance are 0, but
        // mInstrumentId, mMarketIdentifier and mTradingMarketLong stay null rather than empty, so
        // their getters can return null.
        equityValue = 0;

        trMarketBorrowed = 0;
        trMarketEquityValue = 0;
        trInterest = 0;
        marginLevel = 0;
    }

    /**
     * isFutures counts BALANCE_FUTURE and BALANCE_FUTURE_V2 alike; the other three types are not
     * futures.
     */
    public enum BalanceItemType {
        BALANCE_EXCHANGE,
        BALANCE_MARGIN,
        BALANCE_FUTURE,
        BALANCE_FUTURE_V2,
        BALANCE_VIRTUAL
    }

    private double mBaseCurrencyHoldings;
    private double mLast;
    private double mPriceIncrement;
    private double mMarginBalance;
    private double mPositionMargin;
    boolean mWithNotMainTradingMarket;
    String mMarketIdentifier;
    String mInstrumentId;
    boolean mPriceIsFiat;
    private boolean mIsBTCBased;
    boolean mIsInverse;
    private double mTradingMarketAvailable;
    String mTradingMarketLong;
    private boolean mIsBalanceCryptoFromMain;

    public String getTradingMarket() {return mTradingMarket;}
    /**
     * Nothing in this class writes this field, so it reads 0 unless JSON supplies a key of the
     * same name.
     */
    public double getTradingMarketAvailable() {
        return this.mTradingMarketAvailable;
    }
    public double getTradingMarketBalance() {return mTradingMarketBalance;}
    public String getTradingMarketLong() {return mTradingMarketLong;}
    public BalanceItemType getType() {return mType;}
    /**
     * Backed by unrealizedPNL, whose name differs from the accessor's only in case.
     */
    public double getUnrealizedPnl() {return unrealizedPNL;}
    public void setUnrealizedPnl(double unrealizedPnl) {this.unrealizedPNL = unrealizedPnl;}
    /** A futures coin's wallet balance (equity without the unrealized PnL) and the margin its positions and orders hold. */
    public double getWalletBalance() {return walletBalance;}
    public void setWalletBalance(double walletBalance) {this.walletBalance = walletBalance;}
    public double getUsedMargin() {return usedMargin;}
    public void setUsedMargin(double usedMargin) {this.usedMargin = usedMargin;}
    public boolean isWithTradingMarket() {return mWithTradingMarket;}
    public boolean isBalanceCryptoFromMain() { return mIsBalanceCryptoFromMain; }
    public boolean isExpanded() {return mIsExpanded;}
    public boolean isBTCBased() {return this.mIsBTCBased;}
    public boolean isInverse() {return mIsInverse;}
    public boolean isPriceIsFiat() {return this.mPriceIsFiat;}
    public boolean isWithNotMainTradingMarket() {return this.mWithNotMainTradingMarket;}

    /**
     * Overwrites the value Gson read from the Available key.
     */
    public void setAvailable(double available) {
        this.available = available;
    }

    /**
     * Sets only the plain balance; balanceCrypto and balanceFiat are separate fields and are not
     * derived from it.
     */
    public void setBalance(double balance) {this.mBalance = balance;}
    public void setBalanceCrypto(double balanceCrypto) {
        this.mBalanceCrypto = balanceCrypto;
    }
    public void setBalanceFiat(double balanceFiat) {
        this.mBalanceFiat = balanceFiat;
    }
    public void setBalanceIncrement(double balanceIncrement) {this.mBalanceIncrement = balanceIncrement;}
    public void setBaseCurrencyHoldings(double holding) {this.mBaseCurrencyHoldings = holding;}
    /**
     * Overwrites the Gson-filled Borrowed value; borrowedCrypto and borrowedFiat are separate
     * fields.
     */
    public void setBorrowed(double borrowed) {this.borrowed = borrowed;}
    public void setBorrowedCrypto(double borrowedCrypto) {
        this.mBorrowedCrypto = borrowedCrypto;
    }
    public void setBorrowedFiat(double borrowedFiat) {
        this.mBorrowedFiat = borrowedFiat;
    }
    public void setCurrency(String currency) {
        this.mCurrency = currency;
    }
    public void setCurrencyLong(String currencyLong) {
        this.mCurrencyLong = currencyLong;
    }
    /**
     * Stored as given; nothing here recomputes balanceFiat or priceFiat from it, so callers set
     * those separately.
     */
    public void setFiatRate(double fiatRate) {this.mFiatRate = fiatRate;}
    public void setInterest(double interest) {this.interest = interest;}
    public double getAvailable() {
        return this.available;
    }

    public void setExpanded(boolean expanded) {this.mIsExpanded = expanded;}
    public double getAvailableMargin() {
        return this.availableMargin;
    }
    public void setInverse(boolean inverse) {this.mIsInverse = inverse;}
    public double getAvailableWithdraw() {
        return this.availableWithdraw;
    }
    /**
     * Writes the same field as setPrice, so whichever is called last wins.
     */
    public void setLast(double last) {this.mLast = last;}

    public double getBalance() {
        return this.mBalance;
    }
    /**
     * Shares its field with setOnOrders; getLocked returns the latest of the two writes.
     */
    public void setLocked(double locked) {this.mLocked = locked;}

    public double getBalanceCrypto() {
        return this.mBalanceCrypto;
    }

    public void setPriceFiat(double priceFiat) {this.mPriceFiat = priceFiat;}
    public double getBalanceFiat() {
        return this.mBalanceFiat;
    }
    public void setPriceIncrement(double increment) {
        this.mPriceIncrement = increment;
    }
    public double getBalanceIncrement() {
        return this.mBalanceIncrement;
    }

    /**
     * A null here replaces the constructors' empty-string default, so getTradingMarket may then
     * return null.
     */
    public void setTradingMarket(String tradingMarket) {this.mTradingMarket = tradingMarket;}

    public double getBorrowed() {
        return this.borrowed;
    }

    /**
     * Only the fiat value of the trading-market side has a setter here; its crypto counterpart
     * keeps the 0 the constructors give it.
     */
    public void setTradingMarketBalanceFiat(double tradingMarketBalanceFiat) {this.mTradingMarketBalanceFiat = tradingMarketBalanceFiat;}
    public double getBorrowedCrypto() {return mBorrowedCrypto;}
    /**
     * Changing the type changes isFutures; the constructors start at BALANCE_EXCHANGE, which reads
     * as not futures.
     */
    public void setType(BalanceItemType type) {this.mType = type;}
    public double getBorrowedFiat() {return mBorrowedFiat;}
    public void setWithNotMainTradingMarket(boolean tradingMarket) {this.mWithNotMainTradingMarket = tradingMarket;}
    public String getCurrency() {
        return this.mCurrency;
    }
    public void setWithTradingMarket(boolean withTradingMarket) {this.mWithTradingMarket = withTradingMarket;}
    public String getCurrencyLong() {
        return this.mCurrencyLong;
    }
    public double getEquityValue() {return equityValue;}
    public double getFiatRate() {return mFiatRate;}
    public String getInstrumentId() {return mInstrumentId;}
    public double getInterest() {return interest;}
    public double getLocked() {return mLocked;}
    public double getMarginLevel() {return marginLevel;}
    public String getMarketIdentifier() {return mMarketIdentifier;}
    public double getNetAsset() {return netAsset;}
    public double getPositionMargin() {return mPositionMargin;}
    public double getPriceFiat() {return mPriceFiat;}
    public double getPriceIncrement() {return this.mPriceIncrement;}
    public double getTrInterest() {return trInterest;}
    public double getTrMarketBorrowed() {return trMarketBorrowed;}
    public double getTrMarketEquityValue() {return trMarketEquityValue;}

    /**
     * Applies the same defaults as the no-argument constructor; balanceCrypto and balanceFiat
     * start at 0 instead of following the given balance.
     */
    public CurrencyBalanceItem(String symbol, String longName, double balance) {
        super();
        this.mCurrency = symbol;
        this.mCurrencyLong = longName;
        this.mBalance = balance;

        this.mBalanceCrypto = 0;
        this.mBalanceFiat = 0;
        this.mPriceFiat = 0;
        this.mBalanceIncrement = 0;

        this.mLocked = 0;
        this.mType = BalanceItemType.BALANCE_EXCHANGE;
        this.mIsExpanded = false;

        this.mWithTradingMarket = false;
        this.mTradingMarket = "";
        this.mTradingMarketBalance = 0;

        this.mTradingMarketBalanceCrypto = 0;
        this.mTradingMarketBalanceFiat = 0;
        this.mBorrowedCrypto = 0;
        mBorrowedFiat = 0;
        mMargin = 0;
        mOrderMargin = 0;

        equityValue = 0;

        this.trMarketBorrowed = 0;
        this.trMarketEquityValue = 0;
        this.trInterest = 0;
        this.marginLevel = 0;
    }

    private double mEstimatedValue;

    /** The coin's last price. */
    public void setPrice(double price) {this.mLast = price;}
    /** What is held on open orders is locked. */
    public void setOnOrders(double onOrders) {this.mLocked = onOrders;}
    public void setEstimatedValue(double estimatedValue) {this.mEstimatedValue = estimatedValue;}
    private double mVirtualBalance;
    private double mBalanceFiatTrading;

    /**
     * True only for the two futures types: BALANCE_MARGIN or BALANCE_VIRTUAL give false.
     */
    public boolean isFutures() {return mType == BalanceItemType.BALANCE_FUTURE || mType == BalanceItemType.BALANCE_FUTURE_V2;}
    /** The part of the balance not counted in the stored virtual balance. */
    public void setVirtualBalance(double virtualBalance) {this.mVirtualBalance = virtualBalance;}
    /** The fiat value of the trading market's part, kept apart from balanceFiat. */
    public void setBalanceFiatTrading(double balanceFiatTrading) {this.mBalanceFiatTrading = balanceFiatTrading;}
}
