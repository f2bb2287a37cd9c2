package app.trading.listener;

/**
 * Declares settings callbacks as abstract methods, mostly void, with isEnabled the only one
 * returning a value; onSettingChanged has the same signature as PositionListener's.
 */
public interface SettingsListener {

    void onShowSettings();

    void onSettingChanged(String symbolSettings);

    void onStart();

    void onStop();

    void onFinish();

    void onError(String error);

    void onDismiss();

    void onMessage(String message);

    boolean isEnabled();

    void onSaveSettings();

    void onResetSettings();

    void onCloseSettings();
}
