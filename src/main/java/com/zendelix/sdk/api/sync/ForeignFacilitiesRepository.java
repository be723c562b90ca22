/*
 * Stores locally edited facilities whose IDs mark them as foreign content in the sync engine, and
 * sends their server traffic through the regular facilities repository. A local edit enters
 * through update. It checks the ID type, stamps a fresh last-modified time, keeps only the images
 * that extractSyncableImages returns, writes full and snippet JSON to the sync engine, and
 * broadcasts the stored result. The fetch, delete, patch and diff-key hooks all forward to the
 * facilities repository that RepositoryManager holds for the current context. Both repositories
 * therefore reach the server the same way.
 */
package com.zendelix.sdk.api.sync;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.Block;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.Timestamp;
import com.zendelix.sdk.objects.ooi.verbose.Facility;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.List;
import java.util.Set;

public class ForeignFacilitiesRepository extends ForeignContentRepository<Facility> {

    /**
     * The repository type and the string-set setting passed to the base class bind this class to
     * foreign facility IDs; update checks incoming IDs against the same type.
     */
    public ForeignFacilitiesRepository(OAX oa) {
        super(oa, Repository.Type.FOREIGN_FACILITIES, RepositoryManager.StringSetSyncSetting.FOREIGN_FACILITIES_ID_CACHE);
    }

    @Override
    public BaseRequest<Facility> update(Facility facility) {
        // A facility that is not syncable, or whose ID resolves to a different repository type,
        // gets a null request rather than a stored copy, so callers must check the return value.
        if (!SyncUtils.isSyncable(facility) || Repository.Type.fromId(facility.getId()) != Repository.Type.FOREIGN_FACILITIES) {
            return null;
        }

        return getOA().util().block(new Block<Facility>() {
            @Override
            public Facility get() {
                // Existing meta and timestamp are copied into builders so their other fields
                // survive, and only lastModifiedAt is replaced; a missing meta or timestamp starts
                // from an empty builder.
                final Meta.Builder meta;
                if (facility.getMeta() != null) {
                    meta = facility.getMeta().newBuilder();
                } else {
                    meta = Meta.builder();
                }

                final Timestamp.Builder timestamp;
                if (facility.getMeta() != null && facility.getMeta().getTimestamp() != null) {
                    timestamp = facility.getMeta().getTimestamp().newBuilder();
                } else {
                    timestamp = Timestamp.builder();
                }

                final List<Image> syncableImages = extractSyncableImages(facility.getImages(), facility.getId());

                Facility facilityToStore = facility.newBuilder()
                                               .meta(meta.timestamp(timestamp.lastModifiedAt(TimestampUtils.iso8601Timestamp())
                                                                             .build())
                                                         .build())
                                               .images(syncableImages)
                                               .build();

                // The engine receives the local ID with both the full and the snippet JSON; a null
                // result means nothing came back, so no object is parsed and null is returned.
                ObjectNode result = getSyncEngine().update(SyncUtils.getLocalId(facilityToStore), getDbJson().asJson(facilityToStore), getDbJson().asSnippetJson(facilityToStore));
                Facility updatedFacility = (result != null)
                        ? getDbJson().fromJson(result, Facility.class) : null;

                if (updatedFacility != null) {
                    // Listeners hear about the change, with both local and backend IDs, only after
                    // the engine returned a stored object.
                    sendUpdateBroadcast(SyncUtils.getLocalId(updatedFacility), SyncUtils.getBackendId(updatedFacility));
                }

                return updatedFacility;
            }
        });
    }

    @Override
    protected SyncData<List<ResultObject>> fetchObjectsFromServer(List<String> backendIds) {
        // This hook and the ones below forward to the facilities repository, so changing how that
        // repository talks to the server changes foreign facility sync too.
        return RepositoryManager.instance(getOA().getContext()).getFacilities().fetchObjectsFromServer(backendIds);
    }

    @Override
    protected SyncData<DeleteResultObject> deleteObjectOnServer(String backendId, ObjectNode localJsonObject) {
        return RepositoryManager.instance(getOA().getContext()).getFacilities().deleteObjectOnServer(backendId, localJsonObject);
    }

    @Override
    protected SyncData<ResultObject> updateObjectOnServer(String backendId, ObjectNode localJsonObject, List<SyncPatch> serverPatches, String serverRevision) {
        return RepositoryManager.instance(getOA().getContext()).getFacilities().updateObjectOnServer(backendId, localJsonObject, serverPatches, serverRevision);
    }

    @Override
    protected Set<String> blacklistedKeysForDiff() {
        // Keys left out of diffs come from the facilities repository as well, so patches for both
        // repositories skip the same fields.
        return RepositoryManager.instance(getOA().getContext()).getFacilities().blacklistedKeysForDiff();
    }
}
