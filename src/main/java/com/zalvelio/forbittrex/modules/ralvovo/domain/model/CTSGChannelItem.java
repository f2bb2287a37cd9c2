package com.zalvelio.forbittrex.modules.ralvovo.domain.model;

/** A signal channel a copier follows: its title, image, VIP state and the label of its K5 rating. */
public class CTSGChannelItem {
    private String id = "";
    private String title = "";
    private String imagePath = "";
    private boolean vip;
    private String k5Value = "";
    private String link = "";

    public String id() {
        return id;
    }

    public String title() {
        return title;
    }

    public boolean hasImage() {
        return imagePath != null && !imagePath.isEmpty();
    }

    public String imagePath() {
        return imagePath;
    }

    public boolean isVip() {
        return vip;
    }

    public String k5Value() {
        return k5Value;
    }

    /** Address of the channel's page; empty when it has none. */
    public String link() {
        return link;
    }
}
