package com.zalvelio.forbittrex.modules.ralvovo.domain.model;

import java.util.ArrayList;

/**
 * One account of a Bk set-up: the master whose trades are copied, or a copier account the user holds keys for
 * (with its owner's email and notes). Its API key (a preview), whether the key may trade spot and futures, the
 * modes it copies, whether it is paused, its results and, once loaded, its positions.
 */
public class CTBkUserInfoItem {
    private String id = "";
    private boolean master;
    private boolean configured;
    private String alias = "";
    private String email = "";
    private String notes = "";
    private boolean spotEnabled;
    private boolean futuresEnabled;
    private boolean paused;
    private boolean cancelUnfilled;
    private boolean copyOnFill;
    private String apiKeyPreview = "";
    private boolean spotApiValid;
    private boolean futuresApiValid;
    private String lastChecked = "";
    private CTBkUserStatsItem stats;
    private transient ArrayList<CTMEPositionItem> openPositions = new ArrayList<>();
    private transient ArrayList<CTMEPositionItem> closedPositions = new ArrayList<>();

    /** A copy the configure sheet edits, so that closing it without saving leaves this one as it was. */
    public CTBkUserInfoItem copy() {
        CTBkUserInfoItem copy = new CTBkUserInfoItem();
        copy.id = id;
        copy.master = master;
        copy.configured = configured;
        copy.alias = alias;
        copy.email = email;
        copy.notes = notes;
        copy.spotEnabled = spotEnabled;
        copy.futuresEnabled = futuresEnabled;
        copy.paused = paused;
        copy.cancelUnfilled = cancelUnfilled;
        copy.copyOnFill = copyOnFill;
        copy.apiKeyPreview = apiKeyPreview;
        copy.spotApiValid = spotApiValid;
        copy.futuresApiValid = futuresApiValid;
        copy.lastChecked = lastChecked;
        copy.stats = stats;
        return copy;
    }

    public String id() {
        return id;
    }

    public boolean isMaster() {
        return master;
    }

    public boolean isConfigured() {
        return configured;
    }

    public String alias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String email() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String notes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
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

    /** Copies futures trades. */
    public boolean hasFuturesMode() {
        return futuresEnabled;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isCancelUnfilled() {
        return cancelUnfilled;
    }

    public void setCancelUnfilled(boolean cancelUnfilled) {
        this.cancelUnfilled = cancelUnfilled;
    }

    public boolean isCopyOnFill() {
        return copyOnFill;
    }

    public void setCopyOnFilled(boolean copyOnFill) {
        this.copyOnFill = copyOnFill;
    }

    /** The start of the API key, empty when none is set. */
    public String apiKey() {
        return apiKeyPreview;
    }

    public boolean isSpotApiValid() {
        return spotApiValid;
    }

    public boolean isFuturesApiValid() {
        return futuresApiValid;
    }

    public void setApiKeyState(String apiKeyPreview, boolean spotApiValid, boolean futuresApiValid) {
        this.apiKeyPreview = apiKeyPreview;
        this.spotApiValid = spotApiValid;
        this.futuresApiValid = futuresApiValid;
    }

    /** When the server last checked the key, as it wrote it. */
    public String lastChecked() {
        return lastChecked;
    }

    public CTBkUserStatsItem stats() {
        return stats;
    }

    public ArrayList<CTMEPositionItem> openPositionList() {
        return openPositions;
    }

    public ArrayList<CTMEPositionItem> closedPositionList() {
        return closedPositions;
    }

    /** Replaces the loaded positions in place, so adapters holding the lists see the new ones. */
    public void setPositions(ArrayList<CTMEPositionItem> open, ArrayList<CTMEPositionItem> closed) {
        openPositions.clear();
        openPositions.addAll(open);
        closedPositions.clear();
        closedPositions.addAll(closed);
    }

    /** There are closed positions to show. */
    public boolean hasPositions() {
        return !closedPositions.isEmpty();
    }

    public boolean hasOpenPositions() {
        return !openPositions.isEmpty();
    }
}
