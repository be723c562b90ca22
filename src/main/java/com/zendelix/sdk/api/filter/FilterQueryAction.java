/*
 * Declares one handle overload for each concrete filter query class. FilterQuery declares an
 * abstract apply method that takes this interface.
 */
package com.zendelix.sdk.api.filter;

public interface FilterQueryAction {

	void handle(ConditionFilterQuery query);

	void handle(EventFilterQuery query);

	void handle(FacilityFilterQuery query);

	void handle(GastronomyFilterQuery query);

	void handle(HutFilterQuery query);

	void handle(LiteratureFilterQuery query);

	void handle(LodgingFilterQuery query);

	void handle(OfferFilterQuery query);

	void handle(PoiFilterQuery query);

	void handle(SkiResortFilterQuery query);

	void handle(StoryFilterQuery query);

	void handle(TourFilterQuery query);

	void handle(WebcamFilterQuery query);

}
