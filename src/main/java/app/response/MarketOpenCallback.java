package app.response;

/**
 * Receives a flag and has no error channel.
 */
public interface MarketOpenCallback {
    void onResult(Boolean open);
}
