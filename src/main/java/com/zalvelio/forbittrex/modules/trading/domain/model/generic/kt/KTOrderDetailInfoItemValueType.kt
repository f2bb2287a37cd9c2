package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt

/**
 * How an order detail row shows its value: as plain text or as a button.
 */
enum class KTOrderDetailInfoItemValueType {
    TEXT,
    BUTTON,
}
