/*
 * Each wrapper calls the framework.membership function, which is imported under an alias because
 * both packages declare the same names.
 */
package com.zendelix.showcase.framework.extensions

import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.sdk.objects.ooi.Metrics
import com.zendelix.showcase.framework.membership.computeMetrics as computeTourMetrics
import com.zendelix.showcase.framework.membership.withCategory as withTourCategory

// The framework.membership tour extensions under their framework.extensions names.

fun TourPath.computeMetrics(): Metrics? = computeTourMetrics()

/**
 * A null receiver is passed on unchanged.
 */
fun TourPath?.withCategory(newCategory: CategoryTree): TourPath = withTourCategory(newCategory)
