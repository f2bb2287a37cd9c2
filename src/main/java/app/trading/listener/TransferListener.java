package app.trading.listener;

/**
 * Has exactly one abstract method, so it can be implemented by a lambda or method reference taking
 * two Strings.
 */
public interface TransferListener {

    /**
     * The two Strings are positional; swapping them still compiles.
     */
    void onTransferRequested(String query, String selectedFilter);

}
