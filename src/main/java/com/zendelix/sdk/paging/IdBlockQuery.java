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
	 * @param count      to set on the new query (the number of ids of the block)
	 * @param startIndex to set on the new query (the index of the block's first id)
	 *
	 * @return A new query with paging values.
	 */
	T newBlockQuery(int count, int startIndex);

}
