package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt

/**
 * How an entry of the navigation drawer is shown: hidden or visible, enabled, clickable, with
 * icon and arrow, collapsible and expanded, pinned.
 */
class KTNavDrawerInfoItem {
    var isHidden = false
    var isEnabled = true
    var isClickable = true
    var isVisible = true
    var showIcon = true
    var showArrow = false
    var isCollapsible = false
    var isExpanded = false
    var isPinned = false
}
