package com.zendelix.showcase.map

/** The map options a page asks for; NavigationRequest names them so. */
typealias MapUIConfiguration = MapOptions
