package com.zalvelio.forbittrex.modules.ralvovo.domain.model;

import java.util.Arrays;

/**
 * One signal copier: the channel it copies, the exchange account (API key) it trades on, and the
 * rules it opens trades with (sizing, limits, stop loss, targets, leverage).
 */
public class CTSGCopierInfoItem {
    /** Number of custom take-profit targets a copier can hold. */
    public static final int MAX_CUSTOM_TARGETS = 9;

    private String id = "";
    private CTSGChannelItem channel = new CTSGChannelItem();
    private boolean configured;
    private String marketType = "FUTURES";
    private boolean virtual;
    private boolean paused;
    private boolean membershipCheck;
    private String apiKeyPreview = "";
    private boolean spotApiValid;
    private boolean futuresApiValid;
    private boolean spotEnabled;
    private boolean futuresEnabled;
    private boolean slToBreakEven;
    private boolean forceMinTrade;
    private boolean closeOppositeSignal;
    private String balanceType = CTSGCopierBalanceType.BALANCE_FIXED.name();
    private String slType = CTSGCopierSLType.CHANNEL.name();
    private String tgType = CTSGCopierTGType.CHANNEL.name();
    private String leverageType = CTSGCopierLeverageType.LEVERAGE_FIXED.name();
    private double balancePercentage;
    private double fiatPerTrade;
    private double maxOpenFiat;
    private int maxTargets;
    private int maxOpenPositions;
    private int maxDailyPositions;
    private double maxLossFiat;
    private double maxLossPositionFiat;
    private double maxDailyInvest;
    private double customStopLoss;
    private double fixedLeverage;
    private boolean updateLeverage;
    private int customTargetsCount;
    private double[] customTargets = new double[MAX_CUSTOM_TARGETS];

    /** A copy the configure sheet edits, so that closing it without saving leaves this one as it was. */
    public CTSGCopierInfoItem copy() {
        CTSGCopierInfoItem copy = new CTSGCopierInfoItem();
        copy.id = id;
        copy.channel = channel;
        copy.configured = configured;
        copy.marketType = marketType;
        copy.virtual = virtual;
        copy.paused = paused;
        copy.membershipCheck = membershipCheck;
        copy.apiKeyPreview = apiKeyPreview;
        copy.spotApiValid = spotApiValid;
        copy.futuresApiValid = futuresApiValid;
        copy.spotEnabled = spotEnabled;
        copy.futuresEnabled = futuresEnabled;
        copy.slToBreakEven = slToBreakEven;
        copy.forceMinTrade = forceMinTrade;
        copy.closeOppositeSignal = closeOppositeSignal;
        copy.balanceType = balanceType;
        copy.slType = slType;
        copy.tgType = tgType;
        copy.leverageType = leverageType;
        copy.balancePercentage = balancePercentage;
        copy.fiatPerTrade = fiatPerTrade;
        copy.maxOpenFiat = maxOpenFiat;
        copy.maxTargets = maxTargets;
        copy.maxOpenPositions = maxOpenPositions;
        copy.maxDailyPositions = maxDailyPositions;
        copy.maxLossFiat = maxLossFiat;
        copy.maxLossPositionFiat = maxLossPositionFiat;
        copy.maxDailyInvest = maxDailyInvest;
        copy.customStopLoss = customStopLoss;
        copy.fixedLeverage = fixedLeverage;
        copy.updateLeverage = updateLeverage;
        copy.customTargetsCount = customTargetsCount;
        copy.customTargets = Arrays.copyOf(targets(), MAX_CUSTOM_TARGETS);
        return copy;
    }

    private double[] targets() {
        if (customTargets == null || customTargets.length < MAX_CUSTOM_TARGETS) {
            customTargets = customTargets == null ? new double[MAX_CUSTOM_TARGETS] : Arrays.copyOf(customTargets, MAX_CUSTOM_TARGETS);
        }
        return customTargets;
    }

    public String id() {
        return id;
    }

    public CTSGChannelItem channel() {
        return channel != null ? channel : new CTSGChannelItem();
    }

    /** True once the copier was saved on the server; its market type can no longer change. */
    public boolean isConfigured() {
        return configured;
    }

    public String marketType() {
        return marketType;
    }

    /** A virtual (paper) copier follows the channel without an exchange account. */
    public boolean isVirtual() {
        return virtual;
    }

    public boolean isPaused() {
        return paused;
    }

    /** A VIP channel needs the user's membership checked before its signals are copied. */
    public boolean needsMembershipCheck() {
        return membershipCheck;
    }

    public String apiKeyPreview() {
        return apiKeyPreview != null ? apiKeyPreview : "";
    }

    /** The API key state the server answered after keys were set or deleted. */
    public void setApiKeyState(String apiKeyPreview, boolean spotApiValid, boolean futuresApiValid) {
        this.apiKeyPreview = apiKeyPreview;
        this.spotApiValid = spotApiValid;
        this.futuresApiValid = futuresApiValid;
    }

    public boolean isSpotApiValid() {
        return spotApiValid;
    }

    public boolean isFuturesApiValid() {
        return futuresApiValid;
    }

    public boolean isSpotEnabled() {
        return spotEnabled;
    }

    public void setSpotEnabled(boolean spotEnabled) {
        this.spotEnabled = spotEnabled;
    }

    public boolean isFuturesEnabled() {
        return futuresEnabled;
    }

    public void setFuturesEnabled(boolean futuresEnabled) {
        this.futuresEnabled = futuresEnabled;
    }

    public boolean slToBreakEven() {
        return slToBreakEven;
    }

    public void setSlToBreakEven(boolean slToBreakEven) {
        this.slToBreakEven = slToBreakEven;
    }

    public boolean forceMinTrade() {
        return forceMinTrade;
    }

    public void setForceMinTrade(boolean forceMinTrade) {
        this.forceMinTrade = forceMinTrade;
    }

    public boolean closeOppositeSignal() {
        return closeOppositeSignal;
    }

    public void setCloseOppositeSignal(boolean closeOppositeSignal) {
        this.closeOppositeSignal = closeOppositeSignal;
    }

    public CTSGCopierBalanceType balanceType() {
        return CTSGCopierBalanceType.valueOf(balanceType);
    }

    public CTSGCopierSLType slType() {
        return CTSGCopierSLType.valueOf(slType);
    }

    public CTSGCopierTGType tgType() {
        return CTSGCopierTGType.valueOf(tgType);
    }

    public CTSGCopierLeverageType leverageType() {
        return CTSGCopierLeverageType.valueOf(leverageType);
    }

    void setBalanceType(CTSGCopierBalanceType type) {
        balanceType = type.name();
    }

    void setSlType(CTSGCopierSLType type) {
        slType = type.name();
    }

    void setTgType(CTSGCopierTGType type) {
        tgType = type.name();
    }

    void setLeverageType(CTSGCopierLeverageType type) {
        leverageType = type.name();
    }

    public double balancePercentage() {
        return balancePercentage;
    }

    public void setBalancePercentage(double balancePercentage) {
        this.balancePercentage = balancePercentage;
    }

    public double fiatPerTrade() {
        return fiatPerTrade;
    }

    public void setFiatPerTrade(double fiatPerTrade) {
        this.fiatPerTrade = fiatPerTrade;
    }

    public double maxOpenFiat() {
        return maxOpenFiat;
    }

    public void setMaxOpenFiat(double maxOpenFiat) {
        this.maxOpenFiat = maxOpenFiat;
    }

    public int maxTargets() {
        return maxTargets;
    }

    public void setMaxTargets(int maxTargets) {
        this.maxTargets = maxTargets;
    }

    public int maxOpenPositions() {
        return maxOpenPositions;
    }

    public void setMaxOpenPositions(int maxOpenPositions) {
        this.maxOpenPositions = maxOpenPositions;
    }

    public int maxDailyPositions() {
        return maxDailyPositions;
    }

    public void setMaxDailyPositions(int maxDailyPositions) {
        this.maxDailyPositions = maxDailyPositions;
    }

    public double maxLossFiat() {
        return maxLossFiat;
    }

    public void setMaxLossFiat(double maxLossFiat) {
        this.maxLossFiat = maxLossFiat;
    }

    public double maxLossPositionFiat() {
        return maxLossPositionFiat;
    }

    public void setMaxLossPositionFiat(double maxLossPositionFiat) {
        this.maxLossPositionFiat = maxLossPositionFiat;
    }

    public double maxDailyInvest() {
        return maxDailyInvest;
    }

    public void setMaxDailyInvest(double maxDailyInvest) {
        this.maxDailyInvest = maxDailyInvest;
    }

    /** Stop loss in percent, used when the stop loss is the copier's own (CUSTOM). */
    public double customStopLoss() {
        return customStopLoss;
    }

    public void setCustomStopLoss(double customStopLoss) {
        this.customStopLoss = customStopLoss;
    }

    public double fixedLeverage() {
        return fixedLeverage;
    }

    public void setFixedLeverage(double fixedLeverage) {
        this.fixedLeverage = fixedLeverage;
    }

    /** Whether the copier sets the leverage of the positions it opens (false: the account's current one). */
    public boolean updateLeverage() {
        return updateLeverage;
    }

    public void setUpdateLeverage(boolean updateLeverage) {
        this.updateLeverage = updateLeverage;
    }

    public int customTargetsCount() {
        return customTargetsCount;
    }

    public void setCustomTargetsCount(int count) {
        customTargetsCount = Math.max(0, Math.min(MAX_CUSTOM_TARGETS, count));
    }

    /** Target number index (1 to 9) in percent; 0 when unset or out of range. */
    public double customTarget(int index) {
        if (index < 1 || index > MAX_CUSTOM_TARGETS) {
            return 0.0;
        }
        return targets()[index - 1];
    }

    /** Stores target number index (1 to 9) from the text typed; text that is no number stores 0. */
    public void setCustomTarget(String value, int index) {
        if (index < 1 || index > MAX_CUSTOM_TARGETS) {
            return;
        }
        double target;
        try {
            target = value == null || value.trim().isEmpty() ? 0.0 : Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            target = 0.0;
        }
        targets()[index - 1] = target;
    }

    /** Sets the targets from a comma-separated list ("1.5,3,5"); an empty text clears them all. */
    public void setCustomTargets(String targets) {
        Arrays.fill(targets(), 0.0);
        int count = 0;
        if (targets != null && !targets.trim().isEmpty()) {
            for (String part : targets.split(",")) {
                if (count == MAX_CUSTOM_TARGETS) {
                    break;
                }
                count++;
                setCustomTarget(part, count);
            }
        }
        customTargetsCount = count;
    }

    /** The custom targets in use (the first customTargetsCount ones) as a comma-separated list. */
    public String customTargetsText() {
        StringBuilder text = new StringBuilder();
        for (int i = 1; i <= customTargetsCount; i++) {
            if (i > 1) {
                text.append(',');
            }
            text.append(customTarget(i));
        }
        return text.toString();
    }

    /** Custom targets given up (the channel's targets are used): none left. */
    public void resetCustomTargets() {
        setCustomTargets("");
    }

    /** Custom targets chosen: starts with one target when none is set. */
    public void initCustomTargets() {
        if (customTargetsCount == 0) {
            customTargetsCount = 1;
        }
    }
}
