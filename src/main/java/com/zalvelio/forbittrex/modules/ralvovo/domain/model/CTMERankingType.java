package com.zalvelio.forbittrex.modules.ralvovo.domain.model;

/** What the masters ranking is ordered by; the selector lists them by title. */
public enum CTMERankingType {
    ROE("ROE"), NET_PROFIT("Net profit"), WIN_RATE("Win rate");

    private final String title;

    CTMERankingType(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return title;
    }
}
