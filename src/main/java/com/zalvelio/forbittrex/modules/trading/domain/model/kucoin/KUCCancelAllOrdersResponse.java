/*
 * Cancel-all reply: only the shared code and message are mapped.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.kucoin;

public class KUCCancelAllOrdersResponse extends KUCAPIResponseBaseObject{
}
