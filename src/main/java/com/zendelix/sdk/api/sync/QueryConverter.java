/*
 * Translates a repository query into a SyncEngineObjectStoreQuery for the local object store.
 * Paging, excluded IDs, parent ID, sync states, category and workflow filters, sort order and
 * full-text search are first mapped onto builder properties. The query's apply then calls
 * QueryConverterAction, whose handler for the concrete query type may replace the built query with
 * a rebuilt one. Of the handlers, only the tour handler adds conditions (required and forbidden
 * labels), so other query types keep the common conversion. A null query yields whatever the
 * builder produces with no settings.
 */
package com.zendelix.sdk.api.sync;

import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.zendelix.sdk.api.sync.query.BasketsRepositoryQuery;
import com.zendelix.sdk.api.sync.query.BuddyBeaconRepositoryQuery;
import com.zendelix.sdk.api.sync.query.ChallengesRepositoryQuery;
import com.zendelix.sdk.api.sync.query.CommentsRepositoryQuery;
import com.zendelix.sdk.api.sync.query.ConditionsRepositoryQuery;
import com.zendelix.sdk.api.sync.query.FacilitiesRepositoryQuery;
import com.zendelix.sdk.api.sync.query.GastronomiesRepositoryQuery;
import com.zendelix.sdk.api.sync.query.ImagesRepositoryQuery;
import com.zendelix.sdk.api.sync.query.MyMapRepositoryQuery;
import com.zendelix.sdk.api.sync.query.PoisRepositoryQuery;
import com.zendelix.sdk.api.sync.query.PurchasesRepositoryQuery;
import com.zendelix.sdk.api.sync.query.RepositoryQuery;
import com.zendelix.sdk.api.sync.query.RepositoryQueryAction;
import com.zendelix.sdk.api.sync.query.StarredBasketsRepositoryQuery;
import com.zendelix.sdk.api.sync.query.TasksRepositoryQuery;
import com.zendelix.sdk.api.sync.query.ToursRepositoryQuery;
import com.zendelix.sdk.api.sync.query.TracksRepositoryQuery;
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQuery;
import com.zendelix.sdk.api.sync.store.objects.SyncObject;
import com.zendelix.sdk.objects.ooi.Label;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class QueryConverter {

    /**
     * Builds in two phases: common fields go into one builder and are built, then type-specific
     * handlers rebuild from that result. Returning the action's field, not the first build, is
     * what keeps the handlers' changes.
     */
    protected static SyncEngineObjectStoreQuery asObjectStoreQuery(@Nullable final RepositoryQuery repositoryQuery) {
        SyncEngineObjectStoreQuery.Builder objectStoreQueryBuilder = SyncEngineObjectStoreQuery.builder();

        if (repositoryQuery == null) {
            return objectStoreQueryBuilder.build();
        }

        // allowDeletedObjects is switched on only when DELETED is among the requested states. The
        // same state also goes into the "state" filter below.
        if (repositoryQuery.mSyncStates != null && repositoryQuery.mSyncStates.contains(SyncObject.State.DELETED)) {
            objectStoreQueryBuilder.allowDeletedObjects(true);
        }

        // Start index and count are passed through as given, with no range checks.
        objectStoreQueryBuilder.startIndex(repositoryQuery.mStartIndex)
                .count(repositoryQuery.mCount);

        // Each map is keyed by a stored property path and is handed to the builder once, after all
        // filters are collected.
        Map<String, String> equalStringProperties = new HashMap<>();
        Map<String, Set<String>> noneOfStringProperties = new HashMap<>();
        Map<String, Set<String>> anyOfStringProperties = new HashMap<>();

        // Excluded IDs are matched against "localId". A null or empty set adds nothing to the map.
        if (repositoryQuery.mExcludedIds != null && !repositoryQuery.mExcludedIds.isEmpty()) {
            noneOfStringProperties.put("localId", repositoryQuery.mExcludedIds);
        }

        if (repositoryQuery.mParentId != null) {
            equalStringProperties.put("parentId", repositoryQuery.mParentId);
        }

        // States are stored as their mValue strings, so the filter compares against raw state
        // values.
        if (repositoryQuery.mSyncStates != null && !repositoryQuery.mSyncStates.isEmpty()) {
            Set<String> stateValues = new HashSet<>();
            for (SyncObject.State s : repositoryQuery.mSyncStates) {
                stateValues.add(s.mValue);
            }
            anyOfStringProperties.put("state", stateValues);
        }

        // Categories and workflow states are collected here and added to anyOfStringProperties
        // only if non-empty after the filter block.
        Set<String> categories = new HashSet<>();
        Set<String> workflowStates = new HashSet<>();
        if (repositoryQuery.mFilterQuery != null) {
            Set<String> catIds = repositoryQuery.mFilterQuery.getCategories();
            if (catIds != null) {
                categories.addAll(catIds);
            }

            Set<String> states = repositoryQuery.mFilterQuery.getStringValuesSet("states");
            if (states != null) {
                for (String state : states) {
                    // Each backend "states" value is converted to a workflow state, and its
                    // mRawValue is what gets matched against json.meta.workflow.
                    workflowStates.add(FilterSettingGenerator.convertWorkflowStateFromBackendFilterValue(state).mRawValue);
                }
            }

            final String sortedBy = repositoryQuery.mFilterQuery.getStringValue("sortedBy");
            if (sortedBy != null) {
                // Direction comes only from a " desc" suffix, and the property from the prefix.
                // For example, "title desc" sorts descending on json.title, compared in lowercase,
                // and "rating" sorts ascending on json.communityInfo.rating. An unknown prefix
                // still sets the direction but no ordering property.
                objectStoreQueryBuilder.orderingDescending(sortedBy.endsWith(" desc"));
                if (sortedBy.startsWith("title")) {
                    objectStoreQueryBuilder.orderingProperty("json.title");
                    objectStoreQueryBuilder.orderingLowercase(true);
                } else if (sortedBy.startsWith("firstPublishedAt")) {
                    objectStoreQueryBuilder.orderingProperty("json.meta.timestamp.firstPublishedAt");
                } else if (sortedBy.startsWith("lastModifiedAt")) {
                    objectStoreQueryBuilder.orderingProperty("json.meta.timestamp.lastModifiedAt");
                } else if (sortedBy.startsWith("createdAt")) {
                    objectStoreQueryBuilder.orderingProperty("json.meta.timestamp.createdAt");
                } else if (sortedBy.startsWith("ranking")) {
                    objectStoreQueryBuilder.orderingProperty("json.meta.ranking");
                } else if (sortedBy.startsWith("rating")) {
                    objectStoreQueryBuilder.orderingProperty("json.communityInfo.rating");
                } else if (sortedBy.startsWith("ascent")) {
                    objectStoreQueryBuilder.orderingProperty("json.metrics.elevation.ascent");
                } else if (sortedBy.startsWith("length")) {
                    objectStoreQueryBuilder.orderingProperty("json.metrics.length");
                }
            }

            String fullTextSearchQuery = repositoryQuery.mFilterQuery.getQuery();
            if (fullTextSearchQuery != null) {
                // A LinkedHashMap keeps the three fields in a fixed order: title, short text, long
                // text.
                Map<String, String> regexProperties = new LinkedHashMap<>();

                // The search text is quoted and wrapped into ".*(text).*", so regex
                // metacharacters in user input match literally. It is lowercased with
                // Locale.ENGLISH so the result does not depend on the device locale.
                String expression = ".*(".concat(Pattern.quote(fullTextSearchQuery.toLowerCase(Locale.ENGLISH))).concat(").*");
                // All three text fields get the same expression. For example, "A.b" becomes
                // ".*(\Qa.b\E).*" after lowercasing and quoting.
                regexProperties.put("json.title", expression);
                regexProperties.put("json.texts.short", expression);
                regexProperties.put("json.texts.long", expression);

                objectStoreQueryBuilder.regexProperties(regexProperties);
            }
        }
        // Category IDs are matched against json.category.id. This is skipped when the set is empty
        // or when there was no filter query.
        if (!categories.isEmpty()) {
            anyOfStringProperties.put("json.category.id", categories);
        }
        if (!workflowStates.isEmpty()) {
            anyOfStringProperties.put("json.meta.workflow", workflowStates);
        }

        // All three maps are set, even when empty.
        objectStoreQueryBuilder.equalStringProperties(equalStringProperties)
                .anyOfStringProperties(anyOfStringProperties)
                .noneOfStringProperties(noneOfStringProperties);

        // The handler for the concrete query type may replace mObjectStoreQuery, so the field is
        // read only after apply returns.
        QueryConverterAction queryConverterAction = new QueryConverterAction(objectStoreQueryBuilder.build());
        repositoryQuery.apply(queryConverterAction);

        return queryConverterAction.mObjectStoreQuery;
    }

    /**
     * Acts as a visitor that holds the query built so far in a mutable field. Handlers that add
     * conditions rebuild it through newBuilder() instead of changing the builder used earlier.
     */
    private static class QueryConverterAction implements RepositoryQueryAction {

        private SyncEngineObjectStoreQuery mObjectStoreQuery;

        QueryConverterAction(SyncEngineObjectStoreQuery objectStoreQuery) {
            mObjectStoreQuery = objectStoreQuery;
        }

        @Override
        public void handle(ToursRepositoryQuery query) {
            // Existing contained-in entries are copied first so they survive the rebuild. The
            // "json.labels" key is then replaced with the raw values of the required labels,
            // paired with a null first element. A null or empty label list leaves the query
            // untouched.
            if (query.getRequiredLabels() != null && !query.getRequiredLabels().isEmpty()) {
                Map<String, Pair<String, Set<String>>> containedProperties = new HashMap<>();
                Map<String, Pair<String, Set<String>>> itemsContainedInStringProperties = mObjectStoreQuery.getContainedInStringProperties();
                if (itemsContainedInStringProperties != null) {
                    containedProperties.putAll(itemsContainedInStringProperties);
                }
                Set<String> requiredLabels = new HashSet<>();
                for (Label label : query.getRequiredLabels()) {
                    requiredLabels.add(label.mRawValue);
                }
                containedProperties.put("json.labels", Pair.create(null, requiredLabels));
                mObjectStoreQuery = mObjectStoreQuery.newBuilder().containedInStringProperties(containedProperties).build();
            }

            // Mirrors the required-label step for forbidden labels, writing into the not-contained
            // map under "json.labels" while keeping any other entries already present.
            if (query.getForbiddenLabels() != null && !query.getForbiddenLabels().isEmpty()) {
                Map<String, Pair<String, Set<String>>> notContainedProperties = new HashMap<>();
                Map<String, Pair<String, Set<String>>> itemsNotContainedInStringProperties = mObjectStoreQuery.getNotContainedInStringProperties();
                if (itemsNotContainedInStringProperties != null) {
                    notContainedProperties.putAll(itemsNotContainedInStringProperties);
                }
                Set<String> forbiddenLabels = new HashSet<>();
                for (Label label : query.getForbiddenLabels()) {
                    forbiddenLabels.add(label.mRawValue);
                }
                notContainedProperties.put("json.labels", Pair.create(null, forbiddenLabels));
                mObjectStoreQuery = mObjectStoreQuery.newBuilder().notContainedInStringProperties(notContainedProperties).build();
            }
        }

        /**
         * This handler and every one after it leave the query exactly as the common conversion
         * built it; none adds type-specific conditions.
         */
        @Override
        public void handle(MyMapRepositoryQuery query) {
            // ignore
        }

        @Override
        public void handle(PoisRepositoryQuery query) {
            // ignore
        }

        @Override
        public void handle(BasketsRepositoryQuery query) {
            // ignore
        }

        @Override
        public void handle(CommentsRepositoryQuery query) {
            // ignore
        }

        @Override
        public void handle(TasksRepositoryQuery query) {
            // ignore
        }

        @Override
        public void handle(ImagesRepositoryQuery query) {
            // ignore
        }

        @Override
        public void handle(BuddyBeaconRepositoryQuery query) {
            // ignore
        }

        @Override
        public void handle(ConditionsRepositoryQuery query) {
            // ignore
        }

        @Override
        public void handle(FacilitiesRepositoryQuery query) {
            // ignore
        }

        @Override
        public void handle(GastronomiesRepositoryQuery query) {
            // ignore
        }

        @Override
        public void handle(ChallengesRepositoryQuery query) {
            // ignore
        }

        @Override
        public void handle(TracksRepositoryQuery query) {
            // ignore
        }

        /**
         * Purchases queries get no extra conditions, so their object-store query is only the
         * common conversion of paging, states and filter fields.
         */
        @Override
        public void handle(PurchasesRepositoryQuery query) {
            // ignore
        }

        @Override
        public void handle(StarredBasketsRepositoryQuery query) {
            // ignore
        }
    }

}
