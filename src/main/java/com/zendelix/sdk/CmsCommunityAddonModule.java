/*
 * Declares the same cycle for facilities and for tasks: an id-list call, a batch load by mapping
 * ids, create from a JSON payload, and update or delete by mapping id. The content calls wrap
 * their results in CommunityResult, while the organisation switch answers a plain LoginResult.
 */
package com.zendelix.sdk;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.api.IdListAnswer;
import com.zendelix.sdk.objects.community.CommunityResult;
import com.zendelix.sdk.objects.community.authentication.LoginResult;
import com.zendelix.sdk.objects.community.synchronization.SyncAnswer;
import com.zendelix.sdk.objects.ooi.verbose.Facility;
import com.zendelix.sdk.objects.ooi.verbose.Task;

import java.util.List;

/**
 * CMS content of the logged-in user (facilities and tasks) and the user's logon organisation.
 */
public interface CmsCommunityAddonModule extends BaseModule {

    /**
     * Switches the session to another logon organisation; the new session is stored.
     */
    BaseRequest<LoginResult> setLogonOrganization(String logonOrganizationId);

    /**
     * Yields an IdListAnswer, not the IdListResponse used by the query-based content modules;
     * loadFacilities takes its mapping ids as a list.
     */
    BaseRequest<CommunityResult<IdListAnswer>> loadFacilityIds();

    BaseRequest<CommunityResult<List<Facility>>> loadFacilities(List<String> mappingIds);

    /**
     * Create and update both answer a SyncAnswer of the facility, while delete answers only a
     * Boolean inside the CommunityResult.
     */
    BaseRequest<CommunityResult<SyncAnswer<Facility>>> createFacility(ObjectNode payload);

    BaseRequest<CommunityResult<SyncAnswer<Facility>>> updateFacility(String mappingId, ObjectNode payload);

    BaseRequest<CommunityResult<Boolean>> deleteFacility(String mappingId);

    /**
     * Tasks mirror the facility calls one for one, with the same wrapper types.
     */
    BaseRequest<CommunityResult<IdListAnswer>> loadTaskIds();

    BaseRequest<CommunityResult<List<Task>>> loadTasks(List<String> mappingIds);

    BaseRequest<CommunityResult<SyncAnswer<Task>>> createTask(ObjectNode payload);

    BaseRequest<CommunityResult<SyncAnswer<Task>>> updateTask(String mappingId, ObjectNode payload);

    BaseRequest<CommunityResult<Boolean>> deleteTask(String mappingId);
}
