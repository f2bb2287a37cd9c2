package app.response;


import java.util.ArrayList;
import java.util.HashMap;

/**
 * Receives a list of string maps and has no error channel; the list is null on failure.
 */
public interface DepositHistoryCallback {
    void onResult(ArrayList<HashMap<String, String>> items);
}
