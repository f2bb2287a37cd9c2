package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt

/**
 * How an entry of the navigation drawer is shown: hidden or visible, enabled, clickable, with
 * icon and arrow, tinted, with a badge, collapsible and expanded, pinned.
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
    var isTinted = false
    var isBadgeVisible = false

    // Sections of the signal copy-trading entry (RalvoVoSGPresenter)
    var collapsed = false
    var showMarketplace = false
    var showMyChannels = false
    var showRalvoVo = false
    var showFollowers = false
    var showPositions = false
    var showHistory = false
    var showSettings = false
}
