package com.zalvelio.forbittrex.modules.trading.domain.model.generic;

/**
 * An account entry of the copy-trading screens, as handed to their update listeners. Its callers
 * only pass it on.
 */
public class InfoAccountItem {
}
