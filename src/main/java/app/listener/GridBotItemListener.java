/*
 * Declares sixteen grid-bot item callbacks. Pause and edit events carry a GridBotItem, an update
 * passes a raw list with its total count, and the rest are string error, symbol and label
 * notifications plus no-argument actions.
 */
package app.listener;

import com.zalvelio.forbittrex.modules.bots.domain.model.GridBotItem;

import java.util.ArrayList;

public interface GridBotItemListener {

    void onGridStart();
    void onGridInit();
    void onGridStop();
    void onGridExit();
    void onGridDelete();
    void onGridPause(GridBotItem grid);
    void onGridRefresh();
    void onGridArchive();
    void onGridEdit(GridBotItem grid);
    void onGridClose();
    void onGridsUpdated(ArrayList gridList, int totalCount);
    void onGridHelp();
    void onGridInfo();
    void onGridError(String message);
    void onGridSymbol(String symbol);
    void onGridLabel(String label);
}
