/*
 * Holds one news feed's settings. The id, title, description and coin are fixed by the
 * constructor, and only the enabled flag can change later through its setter.
 */
package com.zalvelio.forbittrex.modules.news.domain.model;

/** A news feed the user can turn on or off: its id, title, description and coin. */
public class NewsConfigItem {
    private String id;
    private String title;
    private String description;
    private String coinSymbol;
    private boolean enabled;

    /**
     * No argument is checked, so null strings are stored as given and returned by the getters.
     */
    public NewsConfigItem(String id, String title, String description, String coinSymbol, boolean enabled) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.coinSymbol = coinSymbol;
        this.enabled = enabled;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getCoinSymbol() {
        return coinSymbol;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
