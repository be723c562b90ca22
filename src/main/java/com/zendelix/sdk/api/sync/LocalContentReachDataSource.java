/*
 * Content-reach source that answers only for local content ids. It maps the id to its backend id
 * through RepositoryManager and asks the index source for that report, passing null as the index.
 * Backend ids, a missing index, or a mapping that does not return exactly one id all yield a
 * result request holding null.
 */
package com.zendelix.sdk.api.sync;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.ContentReachModule;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.objects.contentreach.ContentReachReport;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

public class LocalContentReachDataSource implements ContentReachModule.DataSource {

    private OAX mOA;

    public OAX getOA() {
        return mOA;
    }

    public void setOA(OAX oa) {
        mOA = oa;
    }

    @Override
    public BaseRequest<ContentReachReport> loadReport(ContentReachModule.DataSource index, String contentId,
                                                      CachingOptions cachingOptions) {
        // Map a local content id to backend
        if (SyncUtils.isLocalId(contentId) && index != null) {
            List<String> newIds = RepositoryManager.instance(getOA().getContext())
                    .mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(contentId));

            if (newIds != null && newIds.size() == 1) {
                return index.loadReport(null,
                        newIds.get(0),
                        cachingOptions);
            }
        }

        return RequestFactory.createResultRequest(null);
    }

}
