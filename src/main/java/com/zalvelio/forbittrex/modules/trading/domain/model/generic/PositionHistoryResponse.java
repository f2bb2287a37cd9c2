package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

/**
 * A closed position in the position history, as handed to the history listeners. Its callers
 * only pass it on.
 */
public class PositionHistoryResponse {
}
