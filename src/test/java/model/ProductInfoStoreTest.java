package model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProductInfoStoreTest {

    @Test
    public void answersForEachProduct() {
        ProductInfoStore store = new ProductInfoStore();
        store.putProduct("BTCUSDT", 2, 5, false);
        store.putProduct("XYZUSDT", 1, 0, true);

        assertEquals(2, store.getOpenOrderCount("BTCUSDT"));
        assertEquals(5, store.getFilledOrderCount("BTCUSDT"));
        assertTrue(store.isTradingAllowed("BTCUSDT"));
        assertTrue(store.isRestricted("XYZUSDT"));
        assertFalse(store.isTradingAllowed("XYZUSDT"));
    }

    @Test
    public void unknownProductHasNoOrdersAndMayNotBeTraded() {
        ProductInfoStore store = new ProductInfoStore();

        assertEquals(0, store.getOpenOrderCount("ETHUSDT"));
        assertFalse(store.isRestricted("ETHUSDT"));
        assertFalse(store.isTradingAllowed("ETHUSDT"));
    }

    @Test
    public void volumeStatsCoverThePeriodRecorded() {
        ProductInfoStore store = new ProductInfoStore();
        assertEquals(0.0, store.getVolumeStats().getAverageVolume(), 0.0);

        store.recordVolume(2000L, 4.0);
        store.recordVolume(1000L, 1.0);
        store.recordVolume(3000L, 7.0);

        assertEquals(1.0, store.getVolumeStats().getMinVolume(), 0.0);
        assertEquals(7.0, store.getVolumeStats().getMaxVolume(), 0.0);
        assertEquals(4.0, store.getVolumeStats().getAverageVolume(), 1e-9);
        assertEquals(1000L, store.getStartTime());
        assertEquals(3000L, store.getEndTime());
    }
}
