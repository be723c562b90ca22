/*
 * Builds the two filter settings offered for a repository query: a workflow-state selector and a
 * sort-order selector, each a single-select UI group with localized option titles. Both depend on
 * allowsPublishing; when it is false, the workflow setting is null and the publishing-related sort
 * options are left out. Sort values are a field name followed by " asc" or " desc", and workflow
 * states go to the backend as numeric strings through a pair of conversion functions. Callers find
 * the settings by their names, "states" and "sortedBy".
 */
package com.zendelix.sdk.api.sync

import android.content.Context
import com.zendelix.resources.AppResources
import com.zendelix.sdk.api.sync.query.RepositoryQuery
import com.zendelix.sdk.api.sync.query.ToursRepositoryQuery
import com.zendelix.sdk.objects.filter.Filter
import com.zendelix.sdk.objects.filter.FilterSetting
import com.zendelix.sdk.objects.filter.FilterUI
import com.zendelix.sdk.objects.filter.FilterUIGroup
import com.zendelix.sdk.objects.filter.FilterValue
import com.zendelix.sdk.objects.filter.Parameter
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.utils.UriBuilder
import kotlin.jvm.JvmStatic

object FilterSettingGenerator {

    const val SORTED_BY_VALUE_TITLE = "title"
    const val SORTED_BY_VALUE_FIRST_PUBLISHED_AT = "firstPublishedAt"
    const val SORTED_BY_VALUE_LAST_MODIFIED_AT = "lastModifiedAt"
    const val SORTED_BY_VALUE_CREATED_AT = "createdAt"
    const val SORTED_BY_VALUE_RANKING = "ranking"
    const val SORTED_BY_VALUE_RATING = "rating"
    const val SORTED_BY_VALUE_ASCENT = "ascent"
    const val SORTED_BY_VALUE_LENGTH = "length"

    /**
     * The suffixes are appended directly to a SORTED_BY_VALUE_* field, so the leading space is the
     * separator: "title" plus " asc" gives "title asc".
     */
    const val SORTED_BY_SUFFIX_ASCENDING = " asc"
    const val SORTED_BY_SUFFIX_DESCENDING = " desc"

    const val FILTER_SETTING_NAME_WORKFLOW_STATES: String = "states"
    const val FILTER_SETTING_NAME_SORTED_BY: String = "sortedBy"

    @JvmStatic
    fun createFilterSettings(
        context: Context,
        query: RepositoryQuery,
    ): List<FilterSetting?> {
        // The list always has two entries in this order, workflow first and sort second; the first
        // is null when publishing is not allowed, so callers must accept null elements.
        return listOf(
            createWorkflowStatesFilterSetting(context, query),
            createSortFilterSetting(context, query)
        )
    }

    @JvmStatic
    fun createWorkflowStatesFilterSetting(context: Context, query: RepositoryQuery): FilterSetting? {
        if (!allowsPublishing(context, query)) {
            return null
        }

        // Backend values for every enum entry; any state without an explicit mapping in
        // convertWorkflowStateToBackendFilterValue becomes "0".
        val otherValues = Meta.WorkflowState.entries.map {
            convertWorkflowStateToBackendFilterValue(it)
        }
        val publishedValue = convertWorkflowStateToBackendFilterValue(Meta.WorkflowState.PUBLISHED)

        // Drops "1" so that the "others" option covers every state except published, joined with
        // commas in the enum's declaration order.
        val filteredOtherValues = otherValues.filter { it != publishedValue }

        // The options come in a fixed order: "all" with an empty value and the default flag,
        // "published" with "1", and "others" with the comma-joined list.
        val filterValues = mutableListOf<FilterValue>()

        // Add the "all" option
        filterValues += FilterValue.builder()
            .title(context.getString(AppResources.StringResources.workflowStatesAll))
            .isDefault(true)
            .value("")
            .build()

        // Add the "published" option
        filterValues += FilterValue.builder()
            .title(context.getString(AppResources.StringResources.workflowStatesPublished))
            .value(convertWorkflowStateToBackendFilterValue(Meta.WorkflowState.PUBLISHED))
            .build()

        // Add "all other than published" option
        filterValues += FilterValue.builder()
            .title(context.getString(AppResources.StringResources.workflowStatesOthers))
            .value(UriBuilder.joinTokens(",", filteredOtherValues))
            .build()

        // The filter is multi-value while the UI group is single-select, so one option is picked
        // but its value may hold several comma-separated states.
        return FilterSetting.builder()
            .name(FILTER_SETTING_NAME_WORKFLOW_STATES)
            .filter(Filter.builder().type(Parameter.Type.MULTI_VALUE).build())
            .ui(
                FilterUI.builder()
                    .type(FilterUI.Type.SELECT)
                    .group(
                        FilterUIGroup.builder()
                            .name(UI_GROUP_NAME_WORKFLOW)
                            .title(context.getString(AppResources.StringResources.workflowGroupTitle))
                            .type(FilterUIGroup.Type.SINGLE_SELECT)
                            .build()
                    )
                    .values(filterValues)
                    .build()
            )
            .build()
    }

    /**
     * Options are appended block by block in a fixed order. For example, a TOURS query for which
     * allowsPublishing is true (which requires own content) gets 16 options: title, ascent,
     * length, first published, last modified, created, ranking and rating, each descending and
     * ascending except title, which lists ascending first.
     */
    private fun createSortFilterSetting(context: Context, query: RepositoryQuery): FilterSetting {
        val isOwnContentRepositoryType = RepositoryManager.instance(context).utils()
            .isOwnContentRepositoryType(query.type)

        val allowsPublishing = allowsPublishing(context, query)

        val sortOptions = mutableListOf<FilterValue>()

        // The helper never sets the default flag, so the last-modified descending option is built
        // separately below.
        fun sortOption(titleResId: Int, value: String): FilterValue {
            return FilterValue.builder()
                .title(context.getString(titleResId))
                .value(value)
                .build()
        }

        // Title is always available
        sortOptions += sortOption(
            AppResources.StringResources.sortTitleAsc,
            SORTED_BY_VALUE_TITLE + SORTED_BY_SUFFIX_ASCENDING
        )
        sortOptions += sortOption(
            AppResources.StringResources.sortTitleDesc,
            SORTED_BY_VALUE_TITLE + SORTED_BY_SUFFIX_DESCENDING
        )

        // Ascent and length only for tours and tracks
        if (query.type == Repository.Type.TOURS ||
            query.type == Repository.Type.FOREIGN_TOURS ||
            query.type == Repository.Type.TRACKS ||
            query.type == Repository.Type.FOREIGN_TRACKS
        ) {
            // Ascent optional
            sortOptions += sortOption(
                AppResources.StringResources.sortAscentDesc,
                SORTED_BY_VALUE_ASCENT + SORTED_BY_SUFFIX_DESCENDING
            )
            sortOptions += sortOption(
                AppResources.StringResources.sortAscentAsc,
                SORTED_BY_VALUE_ASCENT + SORTED_BY_SUFFIX_ASCENDING
            )
            // Length optional
            sortOptions += sortOption(
                AppResources.StringResources.sortLengthDesc,
                SORTED_BY_VALUE_LENGTH + SORTED_BY_SUFFIX_DESCENDING
            )
            sortOptions += sortOption(
                AppResources.StringResources.sortLengthAsc,
                SORTED_BY_VALUE_LENGTH + SORTED_BY_SUFFIX_ASCENDING
            )
        }

        // First published at is optional
        if (allowsPublishing) {
            sortOptions += sortOption(
                AppResources.StringResources.sortFirstPublishedDesc,
                SORTED_BY_VALUE_FIRST_PUBLISHED_AT + SORTED_BY_SUFFIX_DESCENDING
            )
            sortOptions += sortOption(
                AppResources.StringResources.sortFirstPublishedAsc,
                SORTED_BY_VALUE_FIRST_PUBLISHED_AT + SORTED_BY_SUFFIX_ASCENDING
            )
        }

        // LastModifiedAt, CreatedAt are only available for own content
        if (isOwnContentRepositoryType) {
            // This is the only sort option flagged as default, so a repository type that is not
            // own content gets a sort setting with no default option.
            sortOptions += FilterValue.builder()
                .title(context.getString(AppResources.StringResources.sortLastModifiedDesc))
                .value(SORTED_BY_VALUE_LAST_MODIFIED_AT + SORTED_BY_SUFFIX_DESCENDING)
                .isDefault(true)
                .build()
            sortOptions += sortOption(
                AppResources.StringResources.sortLastModifiedAsc,
                SORTED_BY_VALUE_LAST_MODIFIED_AT + SORTED_BY_SUFFIX_ASCENDING
            )
            sortOptions += sortOption(
                AppResources.StringResources.sortCreatedAtDesc,
                SORTED_BY_VALUE_CREATED_AT + SORTED_BY_SUFFIX_DESCENDING
            )
            sortOptions += sortOption(
                AppResources.StringResources.sortCreatedAtAsc,
                SORTED_BY_VALUE_CREATED_AT + SORTED_BY_SUFFIX_ASCENDING
            )
        }

        // Ranking and rating are not available for all repository types
        if (query.type != Repository.Type.TRACKS &&
            query.type != Repository.Type.FOREIGN_TRACKS &&
            query.type != Repository.Type.CONDITIONS &&
            query.type != Repository.Type.FOREIGN_CONDITIONS &&
            (allowsPublishing || query.type == Repository.Type.PURCHASES)
        ) {
            // This block is reached only for types other than tracks and conditions and their
            // foreign variants, and only when publishing is allowed or the type is PURCHASES, so a
            // PURCHASES query gets ranking and rating whatever allowsPublishing returns.
            sortOptions += sortOption(
                AppResources.StringResources.sortRankingDesc,
                SORTED_BY_VALUE_RANKING + SORTED_BY_SUFFIX_DESCENDING
            )
            sortOptions += sortOption(
                AppResources.StringResources.sortRankingAsc,
                SORTED_BY_VALUE_RANKING + SORTED_BY_SUFFIX_ASCENDING
            )
            sortOptions += sortOption(
                AppResources.StringResources.sortRatingDesc,
                SORTED_BY_VALUE_RATING + SORTED_BY_SUFFIX_DESCENDING
            )
            sortOptions += sortOption(
                AppResources.StringResources.sortRatingAsc,
                SORTED_BY_VALUE_RATING + SORTED_BY_SUFFIX_ASCENDING
            )
        }

        // A single-value filter: the chosen option's value, such as "ranking desc", is the whole
        // sortedBy value.
        return FilterSetting.builder()
            .name(FILTER_SETTING_NAME_SORTED_BY)
            .filter(Filter.builder().type(Parameter.Type.SINGLE_VALUE).build())
            .ui(
                FilterUI.builder()
                    .type(FilterUI.Type.SELECT)
                    .group(
                        FilterUIGroup.builder()
                            .name(UI_GROUP_NAME_SORTED_BY)
                            .title(context.getString(AppResources.StringResources.sortedByGroupTitle))
                            .type(FilterUIGroup.Type.SINGLE_SELECT)
                            .build()
                    )
                    .values(sortOptions)
                    .build()
            )
            .build()
    }

    /**
     * This is true only for own-content types, and then only if one of these holds: POIS needs the
     * poiContentEnabled resource flag, TOURS needs PLAN among the forbidden labels, and every
     * other type qualifies. The && short-circuits, so the ToursRepositoryQuery cast is only
     * reached for own-content TOURS queries, which must be of that class.
     */
    private fun allowsPublishing(context: Context, query: RepositoryQuery): Boolean {
        return RepositoryManager.instance(context).utils()
            .isOwnContentRepositoryType(query.type) && when {
            query.type == Repository.Type.POIS -> {
                context.resources.getBoolean(AppResources.BoolResources.poiContentEnabled)
            }

            query.type == Repository.Type.TOURS -> {
                (query as ToursRepositoryQuery).forbiddenLabels.contains(Label.PLAN)
            }

            else -> true
        }
    }

    /**
     * For the seven listed states this is the inverse of
     * convertWorkflowStateFromBackendFilterValue. Null and unlisted states give "0", which
     * converts back to NEW.
     */
    private fun convertWorkflowStateToBackendFilterValue(workflowState: Meta.WorkflowState?): String {
        return when (workflowState) {
            Meta.WorkflowState.PUBLISHED -> "1"
            Meta.WorkflowState.COMPLETED -> "2"
            Meta.WorkflowState.APPROVED -> "5"
            Meta.WorkflowState.INCOMPLETE -> "6"
            Meta.WorkflowState.DELETED -> "3"
            Meta.WorkflowState.WASTE -> "4"
            Meta.WorkflowState.REJECTED -> "7"
            else -> "0"
        }
    }

    /**
     * Null, "0" and any unrecognized string all map to NEW.
     */
    @JvmStatic
    fun convertWorkflowStateFromBackendFilterValue(workflowState: String?): Meta.WorkflowState =
        when (workflowState) {
            "1" -> Meta.WorkflowState.PUBLISHED
            "2" -> Meta.WorkflowState.COMPLETED
            "3" -> Meta.WorkflowState.DELETED
            "4" -> Meta.WorkflowState.WASTE
            "5" -> Meta.WorkflowState.APPROVED
            "6" -> Meta.WorkflowState.INCOMPLETE
            "7" -> Meta.WorkflowState.REJECTED
            else -> Meta.WorkflowState.NEW
        }

    /**
     * The sort group name is the same string as FILTER_SETTING_NAME_SORTED_BY but is a separate
     * constant.
     */
    private const val UI_GROUP_NAME_WORKFLOW: String = "workflow"
    private const val UI_GROUP_NAME_SORTED_BY: String = "sortedBy"

}
