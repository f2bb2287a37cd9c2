package model;

import java.util.HashMap;
import java.util.Map;

/**
 * What is known of each product, by product id: its open and filled order counts and whether it is
 * restricted; and the volumes traded over one period (their minimum, maximum and average, between
 * the first and the last time recorded). A product with no record has no orders and may not be
 * traded.
 */
public class ProductInfoStore {

    private final Map<String, ProductInfo> products = new HashMap<>();
    private final VolumeStats volumeStats = new VolumeStats();
    private long startTime;
    private long endTime;

    public void putProduct(String productId, int openOrderCount, int filledOrderCount, boolean restricted) {
        products.put(productId, new ProductInfo(openOrderCount, filledOrderCount, restricted));
    }

    public int getFilledOrderCount(String productId) {
        ProductInfo info = products.get(productId);
        return info == null ? 0 : info.filledOrderCount;
    }

    public int getOpenOrderCount(String productId) {
        ProductInfo info = products.get(productId);
        return info == null ? 0 : info.openOrderCount;
    }

    public boolean isRestricted(String productId) {
        ProductInfo info = products.get(productId);
        return info != null && info.restricted;
    }

    /**
     * Only a product the store knows and that is not restricted may be traded.
     */
    public boolean isTradingAllowed(String productId) {
        ProductInfo info = products.get(productId);
        return info != null && !info.restricted;
    }

    /**
     * Adds one traded volume at the given time; the period then runs from the earliest to the
     * latest time recorded.
     */
    public void recordVolume(long time, double volume) {
        if (volumeStats.count == 0 || time < startTime) {
            startTime = time;
        }
        if (volumeStats.count == 0 || time > endTime) {
            endTime = time;
        }
        volumeStats.add(volume);
    }

    public VolumeStats getVolumeStats() {
        return volumeStats;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    private static class ProductInfo {
        final int openOrderCount;
        final int filledOrderCount;
        final boolean restricted;

        ProductInfo(int openOrderCount, int filledOrderCount, boolean restricted) {
            this.openOrderCount = openOrderCount;
            this.filledOrderCount = filledOrderCount;
            this.restricted = restricted;
        }
    }

    /**
     * Minimum, maximum and average of the volumes recorded; all 0 while none is.
     */
    public static class VolumeStats {
        private int count;
        private double minVolume;
        private double maxVolume;
        private double totalVolume;

        void add(double volume) {
            if (count == 0 || volume < minVolume) {
                minVolume = volume;
            }
            if (count == 0 || volume > maxVolume) {
                maxVolume = volume;
            }
            totalVolume += volume;
            count++;
        }

        public double getMinVolume() {
            return minVolume;
        }

        public double getMaxVolume() {
            return maxVolume;
        }

        public double getAverageVolume() {
            return count == 0 ? 0 : totalVolume / count;
        }
    }
}
