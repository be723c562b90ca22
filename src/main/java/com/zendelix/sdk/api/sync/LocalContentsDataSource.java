/*
 * Loads content objects from local storage instead of the server. load reads the stored JSON for
 * the requested ids from RepositoryManager and deserializes each one into the requested snippet
 * class, dropping any that fail or come back null. Without an OAX, load returns an empty list.
 * When the static debug flag is set, each JSON that deserializes is appended to a log file in the
 * app's external files directory. getRelatedDataSource hands out a related-content source bound to
 * the same OAX. That source maps a local id to its backend id and forwards the query to the index
 * source.
 */
package com.zendelix.sdk.api.sync;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.ContentsModule;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.Block;
import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.ResultRequest;
import com.zendelix.sdk.api.contents.DisplayOption;
import com.zendelix.sdk.api.contents.related.RelatedQuery;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocalContentsDataSource implements ContentsModule.DataSource {

    private final DbJson mDbJson = new DbJson();
    /**
     * Passed to loadJsons on every load. The no-argument constructor sets it to false, so deleted
     * objects are then not requested.
     */
    private final boolean mAllowLoadingDeletedObjects;

    // For debugging only
    private static boolean LOG_DESERIALIZATION = false;

    private OAX mOA;

    public LocalContentsDataSource() {
        this(false);
    }

    public LocalContentsDataSource(boolean allowLoadingDeletedObjects) {
        mAllowLoadingDeletedObjects = allowLoadingDeletedObjects;
    }

    public OAX getOA() {
        return mOA;
    }

    public void setOA(OAX oa) {
        mOA = oa;
    }

    @Override
    public <T extends OoiSnippet> BaseRequest<List<T>> load(ContentsModule.DataSource index, final List<String> ids, final DisplayOption displayOption,
                                                            final OoiType targetOoiType, final Class<T> snippetClass, final CachingOptions cachingOptions) {
        if (mOA != null) {
            // All reading happens inside the Block's get(), which mOA.util().block turns into the
            // returned request.
            return mOA.util().block(new Block<List<T>>() {
                @Override
                public List<T> get() {
                    // displayOption and cachingOptions go straight through to the repository
                    // layer. The same flag decides whether deleted objects may be included.
                    List<ObjectNode> jsons = RepositoryManager.instance(mOA.getContext()).loadJsons(ids, displayOption, cachingOptions, mAllowLoadingDeletedObjects);
                    List<T> result = new ArrayList<>();
                    for (ObjectNode json : jsons) {
                        T ooi = null;
                        try {
                            // A JSON that the snippet class rejects with IllegalArgumentException
                            // is skipped, so the result can be shorter than ids. Its order follows
                            // the loaded JSON list.
                            ooi = mDbJson.fromJson(json, snippetClass, true);
                        } catch (IllegalArgumentException ex) {
                            // Ignore as invalid object
                        }

                        if (ooi != null) {
                            if (LOG_DESERIALIZATION) {
                                try {
                                    // The directory lives under getExternalFilesDir(null) and is
                                    // created on first use.
                                    File directory = new File(mOA.getContext().getExternalFilesDir(null) + File.separator + "oa-debug-output");

                                    if (!directory.exists()) {
                                        directory.mkdirs();
                                    }

                                    File outputFile = new File(directory + File.separator + "deserialize.log");

                                    // Opened in append mode, so the log collects one JSON per line
                                    // across all loads.
                                    FileWriter fileWriter = new FileWriter(outputFile, true);
                                    BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
                                    bufferedWriter.append(json.toString());
                                    bufferedWriter.append("\n");
                                    bufferedWriter.close();
                                } catch (Exception e) {
                                    // A failed debug write only prints a stack trace; the object
                                    // is still added to the result.
                                    e.printStackTrace();
                                }
                            }

                            result.add(ooi);
                        }
                    }
                    return result;
                }
            });
        }

        // Reached only when no OAX is set: the request yields an empty list, never null.
        return new ResultRequest<>(Collections.<T>emptyList());
    }

    @Override
    public ContentsModule.RelatedModule.DataSource getRelatedDataSource() {
        // Without an OAX there is no related source. Otherwise each call builds a new one carrying
        // the current OAX.
        if (mOA == null) {
            return null;
        } else {
            LocalRelatedDataSource dataSource = new LocalRelatedDataSource();
            dataSource.setOA(mOA);
            return dataSource;
        }
    }

    private static class LocalRelatedDataSource implements ContentsModule.RelatedModule.DataSource {

        private OAX mOA;

        public OAX getOA() {
            return mOA;
        }

        public void setOA(OAX oa) {
            this.mOA = oa;
        }

        @Override
        public BaseRequest<IdListResponse> loadIds(ContentsModule.RelatedModule.DataSource index, RelatedQuery relatedQuery, CachingOptions cachingOptions) {
            // A null query, a backend id or a missing index skips the mapping and ends in a null
            // result.
            if (relatedQuery != null && SyncUtils.isLocalId(relatedQuery.mId) && index != null) {
                List<String> newIds = RepositoryManager.instance(getOA().getContext())
                        .mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(relatedQuery.mId));

                // Forwarding happens only when exactly one backend id comes back. The index gets
                // null as its own index.
                if (newIds != null && newIds.size() == 1) {
                    return index.loadIds(null,
                            relatedQuery.newBuilder().id(newIds.get(0)).build(),
                            cachingOptions);
                }
            }

            return RequestFactory.createResultRequest(null);
        }

    }

}
