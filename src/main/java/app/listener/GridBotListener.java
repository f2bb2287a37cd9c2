/*
 * Declares grid-bot list callbacks for loading, reordering, copying and saving. The method
 * onGridSaved has the same parameter list as OrderFormListener.onBotSaved. The two int indices of
 * onGridRangeChanged are ordered only by their position.
 */
package app.listener;

import com.zalvelio.forbittrex.modules.bots.domain.model.GridBotItem;

import java.util.ArrayList;

public interface GridBotListener {

    void onGridsLoaded(ArrayList gridList, boolean forceRefresh);
    void onGridReset();
    void onGridOpened();
    void onGridCancel();
    void onGridNameChanged(String name);
    void onGridSaved(String pair, String exchange, double buyAmount, ArrayList entries, ArrayList exits, double budget, int levels);
    void onGridCopied(GridBotItem grid, int newRange);
    void onGridRangeChanged(ArrayList gridList, int fromIndex, int toIndex);
    void onGridMoved(GridBotItem grid, int newPosition);
}
