/*
 * Holds a product's trading state: a product info store, an enabled flag and not-allowed info. The
 * per-product queries for order counts, trading permission and restriction, plus the volume and
 * time queries, all pass straight through to the store with nothing cached here.
 */
package app.trading.state

import base.BaseState
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.TradingNotAllowedInfoItem
import model.ProductInfoStore

class ProductTradingState : BaseState() {
    /**
     * Public and reassignable, so assigning a new store changes what every getter below returns
     * from then on.
     */
    var infoStore = ProductInfoStore()
    private var enabled = true
    var notAllowedInfo = TradingNotAllowedInfoItem()

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    fun getFilledOrderCount(productId: String): Int = infoStore.getFilledOrderCount(productId);

    fun isTradingAllowed(productId: String): Boolean = infoStore.isTradingAllowed(productId);
    fun isRestricted(productId: String): Boolean = infoStore.isRestricted(productId);
    fun getOpenOrderCount(productId: String): Int = infoStore.getOpenOrderCount(productId);

    /**
     * Each volume getter asks the store for its volume stats again on every call instead of
     * keeping them.
     */
    fun getMinVolume() = infoStore.getVolumeStats().getMinVolume();
    fun getMaxVolume() = infoStore.getVolumeStats().getMaxVolume();
    fun getAverageVolume() = infoStore.getVolumeStats().getAverageVolume();

    fun getStartTime() = infoStore.getStartTime();
    fun getEndTime() = infoStore.getEndTime();
}
