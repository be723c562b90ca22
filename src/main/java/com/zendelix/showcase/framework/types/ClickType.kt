package com.zendelix.showcase.framework.types

/** How a button was tapped. */
enum class ClickType { SINGLE_CLICK, DOUBLE_CLICK }
