package openpositions.ui;

/**
 * Type of the settings screen's static instance slot (SettingsRDV2Fragment.instance), which the
 * screen clears when it is destroyed.
 */
public class SettingsHolder {
}
