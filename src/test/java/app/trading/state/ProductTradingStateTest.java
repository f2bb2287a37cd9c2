package app.trading.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import model.ProductInfoStore;

public class ProductTradingStateTest {

    @Test
    public void answersFromItsStoreForEachProduct() {
        ProductTradingState state = new ProductTradingState();
        state.getInfoStore().putProduct("BTCUSDT", 2, 5, false);
        state.getInfoStore().putProduct("XYZUSDT", 1, 0, true);

        assertEquals(2, state.getOpenOrderCount("BTCUSDT"));
        assertEquals(5, state.getFilledOrderCount("BTCUSDT"));
        assertTrue(state.isTradingAllowed("BTCUSDT"));
        assertTrue(state.isRestricted("XYZUSDT"));
        assertFalse(state.isTradingAllowed("XYZUSDT"));
    }

    @Test
    public void unknownProductHasNoOrdersAndMayNotBeTraded() {
        ProductTradingState state = new ProductTradingState();

        assertEquals(0, state.getOpenOrderCount("ETHUSDT"));
        assertFalse(state.isRestricted("ETHUSDT"));
        assertFalse(state.isTradingAllowed("ETHUSDT"));
    }

    @Test
    public void volumeStatsCoverThePeriodRecorded() {
        ProductTradingState state = new ProductTradingState();
        assertEquals(0.0, state.getAverageVolume(), 0.0);

        state.getInfoStore().recordVolume(2000L, 4.0);
        state.getInfoStore().recordVolume(1000L, 1.0);
        state.getInfoStore().recordVolume(3000L, 7.0);

        assertEquals(1.0, state.getMinVolume(), 0.0);
        assertEquals(7.0, state.getMaxVolume(), 0.0);
        assertEquals(4.0, state.getAverageVolume(), 1e-9);
        assertEquals(1000L, state.getStartTime());
        assertEquals(3000L, state.getEndTime());
    }

    @Test
    public void replacingTheStoreChangesEveryAnswer() {
        ProductTradingState state = new ProductTradingState();
        state.getInfoStore().putProduct("BTCUSDT", 2, 5, false);
        ProductInfoStore other = new ProductInfoStore();
        other.putProduct("BTCUSDT", 0, 1, true);

        state.setInfoStore(other);

        assertEquals(1, state.getFilledOrderCount("BTCUSDT"));
        assertFalse(state.isTradingAllowed("BTCUSDT"));
    }
}
