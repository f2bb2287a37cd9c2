package com.zalvelio.forbittrex.modules.news.domain.model;

import java.util.Date;

/** One news article of a feed: the feed's title and coin, when it was published, its image, title and HTML text. */
public class NewsItem {
    private String groupTitle;
    private String coinSymbol;
    private Date date;
    private String imageUrl;
    private String title;
    private String description;

    public NewsItem(String groupTitle, String coinSymbol, Date date, String imageUrl, String title, String description) {
        this.groupTitle = groupTitle;
        this.coinSymbol = coinSymbol;
        this.date = date;
        this.imageUrl = imageUrl;
        this.title = title;
        this.description = description;
    }

    public String getGroupTitle() {
        return groupTitle;
    }

    public String getCoinSymbol() {
        return coinSymbol;
    }

    public Date getDate() {
        return date;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
