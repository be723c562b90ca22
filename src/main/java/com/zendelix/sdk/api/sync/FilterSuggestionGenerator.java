/*
 * Builds the filter suggestions shown for a repository query. It re-runs the query against the
 * sync engine's object store, limited to the given local ids, then groups the returned rows by
 * category id and counts them. Each group becomes a category suggestion, marked active when its id
 * is among the selected categories. If categories are selected but no row carries both a category
 * id and a title, the selected categories are looked up in the category tree of the matching OOI
 * type instead, each with a count of 0. Finally, an active suggestion is appended for each
 * selected workflow state that matches a value of the states filter setting.
 */
package com.zendelix.sdk.api.sync;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.api.sync.query.RepositoryQuery;
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQuery;
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQueryResult;
import com.zendelix.sdk.objects.category.CategoryTree;
import com.zendelix.sdk.objects.filter.FilterSetting;
import com.zendelix.sdk.objects.filter.FilterSuggestion;
import com.zendelix.sdk.objects.filter.FilterValue;
import com.zendelix.sdk.objects.filter.Parameter;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.extensions.CategoryTreeExtensionsKt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class FilterSuggestionGenerator {

    static List<FilterSuggestion> generateCategorySuggestions(final SyncEngine syncEngine, IdListResponse ids, RepositoryQuery query) {
        // The converted query is copied through newBuilder and asked for only the three category
        // columns, so each result row carries just the title, id and icon color of one object's
        // category.
        SyncEngineObjectStoreQuery.Builder builder = QueryConverter.asObjectStoreQuery(query).newBuilder()
                .selectedStringProperties(new HashSet<>(Arrays.asList(
                        // Category information
                        "json.category.title", "json.category.id", "json.category.icon.color")));

        // Any anyOf constraints the query already has are kept. When the builder has none, a new
        // map is used. put replaces any earlier "localId" entry, so the rows are limited to
        // exactly the ids in the response.
        Map<String, Set<String>> anyOfStringProperties = builder.getAnyOfStringProperties();
        anyOfStringProperties = anyOfStringProperties != null ? anyOfStringProperties : new HashMap<>();
        anyOfStringProperties.put("localId", new HashSet<>(ids.getIds()));

        builder.anyOfStringProperties(anyOfStringProperties);

        List<FilterSuggestion> suggestions = new ArrayList<>();

        // The selected categories decide isActive. A missing filter query or category set becomes
        // an empty set, so the contains() calls below never see null and the fallback below is
        // skipped.
        Set<String> enabledCategoryIds = query.mFilterQuery != null ? query.mFilterQuery.getCategories() : null;
        if (enabledCategoryIds == null) {
            enabledCategoryIds = new HashSet<>();
        }

        // A null or empty result leaves suggestionData empty. That yields no counted suggestions
        // and, if categories are selected, triggers the category tree fallback.
        List<SyncEngineObjectStoreQueryResult> queryResult = syncEngine.query(builder.build());
        Map<String, CategorySuggestionData> suggestionData = new HashMap<>();
        if (queryResult != null && !queryResult.isEmpty()) {
            for (SyncEngineObjectStoreQueryResult result : queryResult) {
                String title = result.getString("json.category.title");
                String id = result.getString("json.category.id");
                String color = result.getString("json.category.icon.color");
                // Only title and id are required; rows without a color are still counted.
                if (title == null || id == null) {
                    // we can't create a FilterSuggestion from this, so we skip it
                    continue;
                }

                // CategorySuggestionData is immutable, so each row replaces the map entry with a
                // copy whose count is one higher. The first title seen for an id is kept, and the
                // color is the first non-null one. Example: rows for id A with colors null, "red",
                // "blue" give color "red" and count 3.
                CategorySuggestionData data = suggestionData.get(id);
                if (data == null) {
                    data = new CategorySuggestionData(title, color, 0);
                }
                color = data.mColor != null ? data.mColor : color;
                suggestionData.put(id, new CategorySuggestionData(data.mTitle, color, data.mCount + 1));
            }
        }

        // suggestionData is a HashMap, so the order of the counted category suggestions is not
        // defined. The count is passed as a string, and each suggestion carries one multi-value
        // "categories" parameter holding the category id.
        for (Map.Entry<String, CategorySuggestionData> entry : suggestionData.entrySet()) {
            String id = entry.getKey();
            suggestions.add(FilterSuggestion.builder()
                    .isActive(enabledCategoryIds.contains(id))
                    .count(Integer.toString(entry.getValue().mCount))
                    .title(entry.getValue().mTitle)
                    .color(entry.getValue().mColor)
                    .parameters(CollectionUtils.wrap(Parameter.builder()
                            .name("categories")
                            .type(Parameter.Type.MULTI_VALUE)
                            .value(id)
                            .build()))
                    .build());
        }

        // No matching results for the selected categories: build their suggestions
        // from the category tree instead, with a count of 0.
        if (!enabledCategoryIds.isEmpty() && suggestionData.isEmpty()) {

            // fromRepositoryType returns null for repository types it does not map, and a null
            // tree also skips the fallback. In either case no zero-count suggestions are added.
            OAX oax = new OAX(syncEngine.getContext());
            OoiType ooiType = fromRepositoryType(query.getType());
            if (ooiType != null) {
                CategoryTree tree = oax.category().loadTree(ooiType).sync();
                if (tree != null) {
                    // Selected ids not found in the tree are skipped. isActive is true for every
                    // suggestion here, because each id comes from the selected set. The color
                    // comes from the category icon when there is one, otherwise from the stroke
                    // color.
                    for (String id : enabledCategoryIds) {
                        CategoryTree category = CategoryTreeExtensionsKt.findCategory(tree, id);
                        if (category == null) {
                            continue;
                        }

                        suggestions.add(FilterSuggestion.builder()
                                .isActive(enabledCategoryIds.contains(id))
                                .count("0")
                                .title(category.getTitle())
                                .color(category.getIcon() != null
                                        ? category.getIcon().getColor()
                                        : category.getStrokeColor())
                                .parameters(CollectionUtils.wrap(Parameter.builder()
                                        .name("categories")
                                        .type(Parameter.Type.MULTI_VALUE)
                                        .value(id)
                                        .build()))
                                .build());
                    }
                }
            }
        }

        // State suggestions are built only when the filter query holds a non-empty "states" value
        // set.
        Set<String> enabledStateIds = query.mFilterQuery != null ? query.mFilterQuery.getStringValuesSet("states") : null;
        if (enabledStateIds != null && !enabledStateIds.isEmpty()) {

            // Each selected state is matched by equality against the UI values of the states
            // filter setting. Every match adds one active suggestion without a count, so a value
            // listed twice yields two suggestions. The parameter name and type come from the
            // setting itself rather than being fixed.
            FilterSetting filterSettingStates = FilterSettingGenerator.createWorkflowStatesFilterSetting(syncEngine.getContext(), query);
            if (filterSettingStates != null) {
                for (String selectedValue : enabledStateIds) {
                    if (selectedValue == null) {
                        continue;
                    }
                    List<FilterValue> filterValues = filterSettingStates.getUI() != null
                            ? filterSettingStates.getUI().getValues()
                            : null;
                    if (filterValues != null) {
                        for (FilterValue filterValue : filterValues) {
                            if (selectedValue.equals(filterValue.getValue())) {
                                suggestions.add(FilterSuggestion.builder()
                                        .isActive(true)
                                        .title(filterValue.getTitle())
                                        .parameters(CollectionUtils.wrap(Parameter.builder()
                                                .name(filterSettingStates.getName())
                                                .type(filterSettingStates.getFilter().getType())
                                                .value(filterValue.getValue())
                                                .build()))
                                        .build());
                            }
                        }
                    }
                }
            }
        }

        return suggestions;
    }

    // <editor-fold defaultstate="collapsed" desc="Helper stuff">
    private static class CategorySuggestionData {
        /**
         * Holds the per-category aggregate for the loop above; the loop replaces instances instead
         * of changing them.
         */
        final String mTitle;
        final String mColor;
        final int mCount;

        CategorySuggestionData(String title, String color, int count) {
            mTitle = title;
            mColor = color;
            mCount = count;
        }
    }

    /**
     * Maps a repository type to the OOI type whose category tree is loaded. Each foreign
     * repository type maps to the same OOI type as its regular counterpart. Null input and
     * unlisted types yield null.
     */
    private static OoiType fromRepositoryType(Repository.Type repositoryType) {
        if (repositoryType == null) {
            return null;
        }

        switch (repositoryType) {
            case BASKETS:
            case FOREIGN_BASKETS:
            case STARRED_BASKETS:
                return OoiType.BASKET;

            case BUDDY_BEACON:
            case USER_PROFILE:
                return OoiType.USER;

            case CHALLENGES:
                return OoiType.CHALLENGE;

            case COMMENTS:
                return OoiType.COMMENT;

            case CONDITIONS:
            case FOREIGN_CONDITIONS:
                return OoiType.CONDITION;

            case FACILITIES:
            case FOREIGN_FACILITIES:
                return OoiType.FACILITY;

            case IMAGES:
                return OoiType.IMAGE;

            case POIS:
            case FOREIGN_POIS:
                return OoiType.POI;

            case GASTRONOMIES:
            case FOREIGN_GASTROS:
                return OoiType.GASTRONOMY;

            case TASKS:
            case FOREIGN_TASKS:
                return OoiType.TASK;

            case TOURS:
            case FOREIGN_TOURS:
                return OoiType.TOUR;

            case TRACKS:
            case FOREIGN_TRACKS:
                return OoiType.TRACK;

            default:
                return null;
        }
    }

    // </editor-fold>

}
