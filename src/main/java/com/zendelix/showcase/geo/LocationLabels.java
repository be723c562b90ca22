/*
 * Produces a short label for a requested location from a reverse geocoding lookup, falling back to
 * formatted coordinates.
 */
package com.zendelix.showcase.geo;

import android.content.Context;
import android.location.Location;

import com.zendelix.framework.PermissionUtils;
import com.zendelix.formatting.FormatterFactory;
import com.zendelix.geocode.GeoAddress;
import com.zendelix.geocode.LocationRequest;
import com.zendelix.geocode.LocationRequests;
import com.zendelix.geocode.ReverseGeocoder;
import com.zendelix.geocode.GeoPlaceResolver;

public class LocationLabels
{

	// Helper methods to determine a sensible name for a location
	
	public static String describeLocation(Context context, LocationRequest request) {
		String description = null;
		Location location = request.getLocation();
		// Looks up an address for the request's location within the request's radius, cast to an
		// int.
		GeoAddress address = createGeocoder(context).reverseGeocode(location, (int)LocationRequests.getRadius(request));
		if (address != null) {
			// Far away from the device (or its position unknown): prefer the locality, otherwise the street
			Location here = PermissionUtils.getLastLocation(context);
			// Within 200 m of the device's last known position the road is preferred over the
			// city; farther away, or with no known position, the city comes first, each falling
			// back to the other when empty.
			if (here == null || here.distanceTo(LocationRequests.getPosition(request)) > 200.0) {
				description = address.getCity() != null && !address.getCity().isEmpty() ? address.getCity() : address.getRoad();
			} else {
				description = address.getRoad() != null && !address.getRoad().isEmpty() ? address.getRoad() : address.getCity();
			}
			if (description == null || description.isEmpty()) {
				description = address.getState();
			}
		}
		
		// With no address or no usable field, the latitude and longitude are formatted instead.
		if (description == null || description.isEmpty()) {
			description = FormatterFactory.of(context).createCoordinateFormatter().setLatLon(location.getLatitude(), location.getLongitude()).formatDefault();
		}
		
		return description;
	}
	
	private static GeoPlaceResolver createGeocoder(Context context) {
		return GeoPlaceResolver.create().withSource(new ReverseGeocoder(context));
	}

}
