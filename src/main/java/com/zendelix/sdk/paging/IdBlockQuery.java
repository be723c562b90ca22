package com.zendelix.sdk.paging;

/**
 * Internal
 */
public interface IdBlockQuery<T>
{

	/**
	 * Number of ids to be requested at once from the server.
	 *
	 * @return the number of ids requested at once from the server
	 */
	int getCount();

	/**
	 * Returns a new copy of this query with the paging values set accordingly.
	 *
	 * @param offset to set on the new query
	 * @param count  to set on the new query
	 *
	 * @return A new query with paging values.
	 */
	T newBlockQuery(int offset, int count);

}
