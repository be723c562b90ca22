package com.zendelix.showcase.content;

import com.zendelix.formatting.FormatterFactory;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;

/**
 * An interface to bind an {@link com.zendelix.sdk.objects.ooi.verbose.OoiDetailed} to a view
 */
public interface OoiDetailedRenderer {

	/**
	 * Implementations bind the given detailed object to their view using the supplied SDK, image
	 * loader and formatter.
	 */
	void renderDetailed(OAX oax, GlideRequests glideRequests, FormatterFactory formatterFactory, OoiDetailed ooiDetailed);

}
