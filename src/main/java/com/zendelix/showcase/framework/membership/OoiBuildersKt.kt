/*
 * Turns SDK tour and OOI objects that may be null into builders, so callers can edit an absent
 * value with one call chain. Each function asks an existing object for newBuilder and otherwise
 * starts a fresh builder. The functions at the end only forward to these, and Season alone presets
 * its fresh builder.
 */
@file:JvmName("OoiBuildersKt")

package com.zendelix.showcase.framework.membership

import com.zendelix.sdk.objects.geojson.edit.OriginalPath
import com.zendelix.sdk.objects.geojson.edit.Routing
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Metrics
import com.zendelix.sdk.objects.ooi.Pole
import com.zendelix.sdk.objects.ooi.RatingInfo
import com.zendelix.sdk.objects.ooi.Season
import com.zendelix.sdk.objects.ooi.SignpostInfo
import com.zendelix.sdk.objects.ooi.Texts
import com.zendelix.sdk.objects.ooi.TourClientEdit

/**
 * Each of these functions returns a builder initialised from the receiver,
 * or a new empty builder if the receiver is null.
 */
fun TourPath?.toBuilder(): TourPath.Builder = this?.newBuilder() ?: TourPath.builder()

/**
 * TourPath.Meta is the meta type nested in TourPath, distinct from the top-level Meta further
 * down. The receiver type alone picks which overload runs.
 */
fun TourPath.Meta?.toBuilder(): TourPath.Meta.Builder = this?.newBuilder() ?: TourPath.Meta.builder()

fun OriginalPath?.toBuilder(): OriginalPath.Builder = this?.newBuilder() ?: OriginalPath.builder()

fun Routing?.toBuilder(): Routing.Builder = this?.newBuilder() ?: Routing.builder()

fun Segment.Meta?.toBuilder(): Segment.Meta.Builder = this?.newBuilder() ?: Segment.Meta.builder()

fun Metrics?.toBuilder(): Metrics.Builder = this?.newBuilder() ?: Metrics.builder()

fun Texts?.toBuilder(): Texts.Builder = this?.newBuilder() ?: Texts.builder()

fun RatingInfo?.toBuilder(): RatingInfo.Builder = this?.newBuilder() ?: RatingInfo.builder()

fun SignpostInfo?.toBuilder(): SignpostInfo.Builder = this?.newBuilder() ?: SignpostInfo.builder()

fun Pole?.toBuilder(): Pole.Builder = this?.newBuilder() ?: Pole.builder()

/**
 * Creates a new [Season] builder from a given season, or from an all-NO default season.
 */
fun Season?.toBuilder(): Season.Builder {
    // Elvis binds looser than the chained calls, so the twelve NO settings apply only to the fresh
    // builder. An existing season comes back with its months unchanged.
    return this?.newBuilder() ?: Season.builder()
        .january(Season.State.NO)
        .february(Season.State.NO)
        .march(Season.State.NO)
        .april(Season.State.NO)
        .may(Season.State.NO)
        .june(Season.State.NO)
        .july(Season.State.NO)
        .august(Season.State.NO)
        .september(Season.State.NO)
        .october(Season.State.NO)
        .november(Season.State.NO)
        .december(Season.State.NO)
}

/**
 * Because many overloads share the name toBuilder, a bare null literal cannot choose among them,
 * so callers need a typed nullable value.
 */
fun Meta?.toBuilder(): Meta.Builder = this?.newBuilder() ?: Meta.builder()

fun TourClientEdit?.toBuilder(): TourClientEdit.Builder = this?.newBuilder() ?: TourClientEdit.builder()

// The same builders under the names the track recorder uses.
fun Texts?.toTextsBuilder(): Texts.Builder = toBuilder()

fun TourPath?.toPathBuilder(): TourPath.Builder = toBuilder()

fun TourPath.Meta?.toPathMetaBuilder(): TourPath.Meta.Builder = toBuilder()

/**
 * Each alias calls toBuilder on its own receiver, so a null receiver still yields an empty
 * builder.
 */
fun Segment.Meta?.toMetaBuilder(): Segment.Meta.Builder = toBuilder()

fun Metrics?.toMetricsBuilder(): Metrics.Builder = toBuilder()
