@file:JvmName("AddressKt")

package com.zendelix.showcase.framework.membership

import com.zendelix.sdk.objects.ooi.Address

// The address keys the SDK keeps as any-properties (moved here from ShowcaseExtensionsKt, so the
// geo conversions can use them on their own).

val Address.title: String?
    get() = get("title") as? String

fun Address.Builder.title(title: String?): Address.Builder = set("title", title)

val Address.county: String?
    get() = get("county") as? String

fun Address.Builder.county(county: String?): Address.Builder = set("county", county)

val Address.state: String?
    get() = get("state") as? String

fun Address.Builder.state(state: String?): Address.Builder = set("state", state)
