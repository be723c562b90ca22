/*
 * Answers 3D flight URL requests for objects that have local ids by translating the id to its
 * backend id and asking the default data source; any other id, or a failed mapping, gives a
 * request with a null result. setOA must be called before use.
 */
package com.zendelix.sdk.api.sync;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ProjectModuleX;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

public class LocalProjectDataSource implements ProjectModuleX.DataSource {

	private OAX mOA;

	public OAX getOA() {
		return mOA;
	}

	public void setOA( OAX oa ) {
		mOA = oa;
	}

	@Override
	public BaseRequest<String> flight3DUrl( final ProjectModuleX.DataSource defaultDataSource, final String id, final boolean absoluteUrl ) {
		// Only local ids are translated, and only when a default source exists to forward to;
		// backend ids are not passed through and resolve to null below.
		if ( SyncUtils.isLocalId( id ) && defaultDataSource != null ) {
			List<String> listResult = RepositoryManager.instance( getOA().getContext() ).mapLocalIdsToBackendIdsOrFail( CollectionUtils.wrap( id ) );
			if ( listResult != null && listResult.size() == 1 ) {
				return defaultDataSource.flight3DUrl( null, listResult.get( 0 ), absoluteUrl );
			}
		}

		return RequestFactory.createResultRequest( null );
	}
}
