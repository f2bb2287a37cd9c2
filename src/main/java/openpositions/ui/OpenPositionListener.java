package openpositions.ui;

import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenPositionResponse;

/**
 * What a tap on an open-position row asks for. The int is the row's adapter position at bind time.
 */
public interface OpenPositionListener {
    void onLeverageClicked(OpenPositionResponse item);
    void onAddMarginClicked(OpenPositionResponse item);
    void onShowOrdersClicked(OpenPositionResponse item, int position);
    void onPositionClicked(OpenPositionResponse item);
    void onCloseNowClicked(OpenPositionResponse item, int position);
    void onCloseOptionsClicked(OpenPositionResponse item, int position);
    void onCloseOptionsDetailClicked(OpenPositionResponse item, int position);
}
