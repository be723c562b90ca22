package com.zendelix.showcase.map.data

/** How map content reaches the map: with a newly loaded style, or as an update of the shown one. */
object MapDataHandler {
    enum class Action { LOAD, UPDATE }
}
