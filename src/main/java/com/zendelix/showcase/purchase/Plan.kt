/*
 * Ties each subscription plan to its fixed string id.
 */
package com.zendelix.showcase.purchase

enum class Plan(val id: String) {
    PRO("2016"),
    PRO_PLUS("2017"),
    AV_TOPO("23771137"),
}
