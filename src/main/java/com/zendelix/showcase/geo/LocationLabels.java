package com.zendelix.showcase.geo;

import android.content.Context;
import android.location.Location;

import com.zendelix.positioning.PositionService;
import com.zendelix.formatting.FormatterFactory2;
import com.zendelix.geocode.GeoAddress;
import com.zendelix.geocode.LocationRequest;
import com.zendelix.geocode.LocationRequests;
import com.zendelix.geocode.ReverseGeocoder;
import com.zendelix.geocode.ElevationService;

public class LocationLabels
{

	// Helper methods to determine a sensible name for a location
	
	public static String describeLocation(Context context, LocationRequest request) {
		// Picks a readable label for a location from the reverse-geocoded address, falling back to
		// formatted coordinates.
		String description = null;
		Location location = request.getLocation();
		GeoAddress address = createGeocoder(context).reverseGeocode(location, (int)LocationRequests.getRadius(request));
		if (address != null) {
			// Far away: prefer the locality, otherwise the street
			if (PositionService.getInstance().distanceTo(LocationRequests.getPosition(request)) > 200.0) {
				description = address.getLocality() != null && !address.getLocality().isEmpty() ? address.getLocality() : address.getStreet();
			} else {
				description = address.getStreet() != null && !address.getStreet().isEmpty() ? address.getStreet() : address.getLocality();
			}
			// Region is the last address fallback when both locality and street are empty.
			if (description == null || description.isEmpty()) {
				description = address.getRegion();
			}
		}
		
		// Also covers a null address, so a label is always produced.
		if (description == null || description.isEmpty()) {
			description = FormatterFactory2.of(context).createTimeFormatter().format(location.getLatitude(), location.getLongitude()).getText();
		}
		
		return description;
	}
	
	private static ElevationService createGeocoder(Context context) {
		return ElevationService.builder().reverseGeocoder(new ReverseGeocoder(context));
	}

}
