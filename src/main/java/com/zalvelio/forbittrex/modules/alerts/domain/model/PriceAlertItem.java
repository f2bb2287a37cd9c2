package com.zalvelio.forbittrex.modules.alerts.domain.model;

/** A price alert, as the alert screens' contracts (app.alerts.contracts) pass it on; used only as a type. */
public class PriceAlertItem {
}
