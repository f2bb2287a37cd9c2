/*
 * Robolectric tests that inflate open-position rows through two adapters and read back what they
 * drew. Each test puts one position from longPosition() in a list, gives it to an adapter, and
 * binds row 0 with bind(). text() and weight() then look up views of that bound row by id. Where a
 * test calls bindPositionValues itself, it checks the numbers that a second bind on the same
 * holder writes.
 */
package openpositions.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.ExchangeInfoItem;
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.OpenPositionResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** The position rows: long PnL from entry and price, the margin ratio both row kinds show, a live price update. */
@RunWith(RobolectricTestRunner.class)
public class OpenPositionsAdapterTest {

    /**
     * Rows inflate from this context, so theme attributes in their layouts resolve against
     * AppTheme instead of the bare application.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    /**
     * A long of quantity 2 entered at limit 100, with mark and last at 110. Maintenance margin 30
     * over margin balance 100 is what the 30.00% ratio assertions expect, and value 220 is 2×110.
     */
    private OpenPositionResponse longPosition() {
        OpenPositionResponse position = new OpenPositionResponse();
        position.setSymbol("BTCUSDT");
        position.setIsBuy(true);
        position.setQuantity(2);
        position.setLimit(100);
        position.setMarkPrice(110);
        position.setLastPrice(110);
        position.setLiquidationPrice(80);
        position.setMaintMargin(30);
        position.setMarginBalance(100);
        position.setPosMargin(20);
        position.setValue(220);
        position.setLeverage("10");
        position.setIsIsolated(true);
        ExchangeInfoItem info = new ExchangeInfoItem();
        info.setAllowedPriceDecimals(2);
        info.setSymbol("BTCUSDT");
        info.setBaseCurrency("BTC");
        info.setQuoteCurrency("USDT");
        position.setInfoItem(info);
        return position;
    }

    /**
     * Creates a holder with view type 0 under a fresh FrameLayout parent and binds adapter
     * position 0, so the adapter's list must hold at least one position.
     */
    private RecyclerView.ViewHolder bind(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter) {
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(context), 0);
        adapter.onBindViewHolder(holder, 0);
        return holder;
    }

    /**
     * Throws ClassCastException if the id is not a TextView, and NullPointerException if the row
     * has no such view.
     */
    private String text(RecyclerView.ViewHolder holder, int id) {
        return ((TextView) holder.itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void rowsShowPnlAndTheSameMarginRatio() {
        ArrayList<OpenPositionResponse> list = new ArrayList<>();
        list.add(longPosition());
        OpenPositionsAdapter adapter = new OpenPositionsAdapter(context, list);
        // The PnL checks use startsWith, so only the leading digits are pinned; the actual text is
        // passed as the failure message.
        RecyclerView.ViewHolder row = bind(adapter);
        // Long 2 at entry 100, now 110: 2×110 − 2×100.
        assertTrue(text(row, R.id.upnlValue), text(row, R.id.upnlValue).startsWith("20"));
        assertEquals("30.00%", text(row, R.id.marginRatioValue));

        // The other row kind reads maintenance margin over margin balance too.
        OpenPositionAdapter2 adapter2 = new OpenPositionAdapter2(context, list, true);
        RecyclerView.ViewHolder row2 = bind(adapter2);
        // The size label shows the base currency of the position's ExchangeInfoItem in
        // parentheses.
        assertEquals("(BTC)", text(row2, R.id.sizeCurrency));
        adapter2.bindPositionValues(list.get(0), row2);
        assertEquals("30.00%", text(row2, R.id.marginRatioValue));
    }

    @Test
    public void priceUpdateRedrawsTheRowNumbers() {
        ArrayList<OpenPositionResponse> list = new ArrayList<>();
        OpenPositionResponse position = longPosition();
        list.add(position);
        OpenPositionsAdapter adapter = new OpenPositionsAdapter(context, list);
        RecyclerView.ViewHolder row = bind(adapter);
        // The test redraws by calling bindPositionValues itself, so it checks what that call
        // writes after updatePosition.
        adapter.updatePosition(position, 120);
        adapter.bindPositionValues(position, row);
        // 2×120 − 2×100.
        assertTrue(text(row, R.id.upnlValue), text(row, R.id.upnlValue).startsWith("40"));
    }

    @Test
    public void aShortRowShowsItsMarkAndPlacesTheFloatingPoint() {
        ArrayList<OpenPositionResponse> list = new ArrayList<>();
        // The same fixture turned short: mark 90 below entry 100, and liquidation 150 above it.
        OpenPositionResponse position = longPosition();
        position.setIsBuy(false);
        position.setMarkPrice(90);
        position.setLastPrice(90);
        position.setLiquidationPrice(150);
        list.add(position);
        OpenPositionsAdapter adapter = new OpenPositionsAdapter(context, list);
        RecyclerView.ViewHolder row = bind(adapter);
        assertTrue(text(row, R.id.positionMarkValue), text(row, R.id.positionMarkValue).startsWith("90"));
        // Mark 90 starts the bar, liquidation 150 ends it, entry 100 floats: 10 / 60 of 110 weights.
        assertEquals(18, weight(row), 0);
        // With delta 0 the weight must be exactly 18, not the 18.33 share, and binding again must
        // give the same weight rather than add to it.
        adapter.bindPositionValues(position, row);
        assertEquals(18, weight(row), 0);
    }

    /**
     * The cast requires floatingPointView to sit in a LinearLayout.
     */
    private float weight(RecyclerView.ViewHolder holder) {
        return ((android.widget.LinearLayout.LayoutParams) holder.itemView.findViewById(R.id.floatingPointView).getLayoutParams()).weight;
    }
}
