package com.zendelix.sdk.api.filter;

import com.zendelix.sdk.api.GetQuery;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.filter.FilterSuggestion;
import com.zendelix.sdk.objects.filter.Parameter;
import com.zendelix.sdk.paging.IdBlockQuery;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.Pair;
import com.zendelix.sdk.utils.UriBuilder;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Base for per-type filter queries; subclasses fix the type and accept a visitor through apply.
 */
public abstract class FilterQuery extends GetQuery implements IdBlockQuery<FilterQuery> {

	// -------------------------------------------------------------------------------------
	// region Enums
	// -------------------------------------------------------------------------------------

	public enum ParameterName {

		TYPE("type"),
		QUERY("query"),
		COUNT("count"),
		START_INDEX("startIndex"),
		BOUNDING_BOX("bbox"),
		REGIONS("regions"),
		CATEGORIES("categories"),
		LATITUDE("lat"),
		LONGITUDE("lng"),
		QUANTITY_FORMAT("qFormat"),
		/**
		 * The raw name is spelled as the server expects and must stay as is.
		 */
		FULLY_TRANSLATED_LANGUAGES("fullyTranslatedLangus");

		public final String mRawValue;

		ParameterName(final String rawValue) {
			mRawValue = rawValue;
		}

		public static ParameterName from(final String rawValue) {
			for (ParameterName instance : values()) {
				if (instance.mRawValue.equals(rawValue)) {
					return instance;
				}
			}

			return null;
		}

	}

	public enum QuantityFormat {

		METRIC("metric"),
		IMPERIAL("imperial");

		public final String mRawValue;

		QuantityFormat(final String rawValue) {
			mRawValue = rawValue;
		}

		public static QuantityFormat from(final String rawValue) {
			for (QuantityFormat instance : values()) {
				if (instance.mRawValue.equals(rawValue)) {
					return instance;
				}
			}

			return null;
		}

	}

	// -------------------------------------------------------------------------------------
	// endregion
	// -------------------------------------------------------------------------------------

	protected FilterQuery(final FilterQueryBuilder<?, ? extends FilterQuery> builder) {
		super(builder);
	}

	// -------------------------------------------------------------------------------------
	// region Query
	// -------------------------------------------------------------------------------------

	public FilterType getType() {
		return FilterType.from(getStringValue(ParameterName.TYPE.mRawValue));
	}

	public String getQuery() {
		return getStringValue(ParameterName.QUERY.mRawValue);
	}

	public int getCount() {
		return getIntValue(ParameterName.COUNT.mRawValue);
	}

	public int getStartIndex() {
		return getIntValue(ParameterName.START_INDEX.mRawValue);
	}

	public BoundingBox getBoundingBox() {
		// Unparseable numbers become null entries, so the list can hold nulls.
		List<Double> boxArray = getTypedValues(
			ParameterName.BOUNDING_BOX.mRawValue,
			new StringParser<Double>()
			{
				@Override
				public Double parse(String argument) {
					try {
						return Double.parseDouble(argument);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}

					return null;
				}
			});

		// Stored order is lng, lat, lng, lat: south-west then north-east. For "7.0,47.0,8.0,48.0"
		// the south-west corner is lat 47.0, lng 7.0.
		if ((boxArray != null) && (boxArray.size() == 4)) {
			return BoundingBox.builder()
				.southWest(new ApiLocation(boxArray.get(1), boxArray.get(0)))
				.northEast(new ApiLocation(boxArray.get(3), boxArray.get(2)))
				.build();
		}

		return null;
	}

	/**
	 * Retrieves the values stored by
	 * {@link com.zendelix.sdk.api.filter.FilterQuery.FilterQueryBuilder#addActivityScaleParameterValue(String, String, String, String)}.
	 *
	 * @param parameterName the parameter name
	 *
	 * @return a Map from groupId to Pair&lt;from,to&gt;, or null if the parameter has no value
	 */
	public Map<String, Pair<String, String>> getActivityScaleValues(final String parameterName) {
		// Parsed entries look like "(alp::skill:4.0,7.0)" and map alp::skill to the pair ("4.0",
		// "7.0").
		List<String> list = getStringValues(parameterName);
		if (list == null) {
			return null;
		}

		Map<String, Pair<String, String>> resultMap = new LinkedHashMap<>();
		for (String single : list) {
			// (groupId:from,to)
			if (!single.startsWith("(") || !single.endsWith(")")) {
				continue;
			}

			// Only the last ':' separates the group id from the values, so ids may contain ':'.
			String[] groups = single.substring(1, single.length() - 1)
				.split(":(?=[^:]*$)");

			if (groups.length == 2) {
				String groupId = groups[0];

				// from,to
				String[] fromTo = groups[1].split(",");
				// Malformed or partly empty entries are dropped silently; a later duplicate group
				// id replaces an earlier one.
				if (fromTo.length == 2 && !groupId.isEmpty() && !fromTo[0].isEmpty() && !fromTo[1].isEmpty()) {
					resultMap.put(groupId, new Pair<>(fromTo[0], fromTo[1]));
				}
			}
		}

		return resultMap;
	}

	public Set<String> getRegions() {
		return getStringValuesSet(ParameterName.REGIONS.mRawValue);
	}

	public Set<String> getCategories() {
		return getStringValuesSet(ParameterName.CATEGORIES.mRawValue);
	}

	public QuantityFormat getQuantityFormat() {
		return QuantityFormat.from(getStringValue(ParameterName.QUANTITY_FORMAT.mRawValue));
	}

	public Set<String> getFullyTranslatedLanguages() {
		return getStringValuesSet(ParameterName.FULLY_TRANSLATED_LANGUAGES.mRawValue);
	}

	// -------------------------------------------------------------------------------------
	// endregion
	// -------------------------------------------------------------------------------------

	// -------------------------------------------------------------------------------------
	// region BuilderFor
	// -------------------------------------------------------------------------------------

	/**
	 * Create a new Builder for the given type.
	 *
	 * @param type the type
	 *
	 * @return a new Builder
	 */
	public static FilterQueryBuilder<?, ? extends FilterQuery> builderFor(final FilterType type) {
		// A null type throws in the switch; types with no case, such as the rest of FilterType,
		// return null.
		switch (type) {
			case TOUR:
				return TourFilterQuery.builder();
			case POI:
				return PoiFilterQuery.builder();
			case CONDITION:
				return ConditionFilterQuery.builder();
			case EVENT:
				return EventFilterQuery.builder();
			case LODGING:
				return LodgingFilterQuery.builder();
			case OFFER:
				return OfferFilterQuery.builder();
			case STORY:
				return StoryFilterQuery.builder();
			case SKIRESORT:
				return SkiResortFilterQuery.builder();
			case LITERATURE:
				return LiteratureFilterQuery.builder();
			case HUT:
				return HutFilterQuery.builder();

			default:
				return null;
		}
	}

	@Override
	public FilterQuery newBlockQuery(final int count, final int startIndex) {
		// Keeps all filter values and only replaces the paging window.
		return newBuilder().count(count)
			.startIndex(startIndex)
			.build();
	}

	// -------------------------------------------------------------------------------------
	// endregion
	// -------------------------------------------------------------------------------------

	// -------------------------------------------------------------------------------------
	// region QueryAction
	// -------------------------------------------------------------------------------------

	public abstract void apply(FilterQueryAction action);

	// -------------------------------------------------------------------------------------
	// endregion
	// -------------------------------------------------------------------------------------

	// -------------------------------------------------------------------------------------
	// region QueryBuilder for the abstract type
	// -------------------------------------------------------------------------------------

	@SuppressWarnings("unchecked")
	@Override
	public abstract FilterQueryBuilder<?, ? extends FilterQuery> newBuilder();

	/**
	 * Shared setters for all filter query builders; T is the concrete builder returned for
	 * chaining.
	 */
	public static abstract class FilterQueryBuilder<T extends FilterQueryBuilder<T, V>, V extends FilterQuery> extends GetQueryBuilder<T, V> {

		protected FilterQueryBuilder() {
		}

		protected FilterQueryBuilder(final GetQuery query) {
			super(query);
		}

		/**
		 * The type of the object.
		 *
		 * @see FilterType
		 */
		protected T type(final FilterType type) {
			//noinspection ConstantConditions
			return set(ParameterName.TYPE.mRawValue, (type != null) ? type.mRawValue : null);
		}

		/**
		 * The search query.
		 */
		public T query(final String query) {
			return set(ParameterName.QUERY.mRawValue, query);
		}

		/**
		 * The count of items to fetch.
		 */
		public T count(final int count) {
			return set(ParameterName.COUNT.mRawValue, count);
		}

		/**
		 * The startIndex of items. The startIndex is a value which defines where to start fetching items.
		 */
		public T startIndex(final int startIndex) {
			return set(ParameterName.START_INDEX.mRawValue, startIndex);
		}

		/**
		 * Set the bounding box of the filter query.
		 *
		 * @param boundingBox the bounding box
		 */
		public T boundingBox(final BoundingBox boundingBox) {
			// An invalid or null box clears the parameter instead of keeping an old value.
			if ((boundingBox != null) && boundingBox.isValid()) {
				// Longitude comes before latitude in each corner, matching getBoundingBox.
				return set(
					ParameterName.BOUNDING_BOX.mRawValue,
					Arrays.asList(boundingBox.getSouthWest()
							.getLongitude(),
						boundingBox.getSouthWest()
							.getLatitude(),
						boundingBox.getNorthEast()
							.getLongitude(),
						boundingBox.getNorthEast()
							.getLatitude()),
					new UriBuilder.StringConverter<Double>()
					{
						@Override
						public String asString(Double value) {
							return Double.toString(value);
						}
					});
			}

			return set(ParameterName.BOUNDING_BOX.mRawValue, (Collection<Double>) null, null);
		}

		/**
		 * Set the bounding box of the filter query.
		 *
		 * @param southwest the south-west corner of the bounding box
		 * @param northeast the north-east corner of the bounding box
		 */
		public T boundingBox(final ApiLocation southwest, final ApiLocation northeast) {
			return boundingBox(new BoundingBox(southwest, northeast));
		}

		/**
		 * Set the bounding box of the filter query.
		 *
		 * @param southwestLatitude  the south-west latitude
		 * @param southwestLongitude the south-west longitude
		 * @param northeastLatitude  the north-east latitude
		 * @param northeastLongitude the north-east longitude
		 */
		public T boundingBox(final double southwestLatitude, final double southwestLongitude, final double northeastLatitude, final double northeastLongitude) {
			return boundingBox(new ApiLocation(southwestLatitude, southwestLongitude), new ApiLocation(northeastLatitude, northeastLongitude));
		}

		/**
		 * The ZendeLix region slugs.
		 */
		public T regions(final String... regions) {
			// Null clears the regions; duplicates collapse.
			return regions((regions != null) ? new HashSet<>(Arrays.asList(regions)) : null);
		}

		/**
		 * The ZendeLix region slugs.
		 */
		public T regions(final Set<String> regions) {
			return set(ParameterName.REGIONS.mRawValue, regions);
		}

		/**
		 * The ZendeLix region slug.
		 */
		public T region(final String region) {
			return regions((region != null) ? CollectionUtils.wrapInSet(region) : null);
		}

		/**
		 * The category URIs (search keys).
		 */
		public T categories(final String... categories) {
			return categories((categories != null) ? new HashSet<>(Arrays.asList(categories)) : null);
		}

		/**
		 * The category URIs (search keys).
		 */
		public T categories(final Set<String> categories) {
			return set(ParameterName.CATEGORIES.mRawValue, categories);
		}

		/**
		 * The category URI (search key).
		 */
		public T category(final String category) {
			return categories((category != null) ? CollectionUtils.wrapInSet(category) : null);
		}

		/**
		 * The quantity format.
		 *
		 * @see QuantityFormat
		 */
		public T quantityFormat(final QuantityFormat quantityFormat) {
			// A null format throws; it cannot be cleared through this setter.
			return set(ParameterName.QUANTITY_FORMAT.mRawValue, quantityFormat.mRawValue);
		}

		/**
		 * Only objects which are fully translated to the given languages will be returned.
		 *
		 * @param languages the language to check for
		 */
		public T fullyTranslatedLanguages(final String... languages) {
			return fullyTranslatedLanguages((languages != null) ? new HashSet<>(Arrays.asList(languages)) : null);
		}

		/**
		 * Only objects which are fully translated to the given languages will be returned.
		 *
		 * @param languages the language to check for
		 */
		public T fullyTranslatedLanguages(final Set<String> languages) {
			return set(ParameterName.FULLY_TRANSLATED_LANGUAGES.mRawValue, languages);
		}

		/**
		 * Only objects which are fully translated to the given language will be returned.
		 *
		 * @param language the language to check for
		 */
		public T fullyTranslatedLanguage(final String language) {
			return fullyTranslatedLanguages((language != null) ? CollectionUtils.wrapInSet(language) : null);
		}

		/**
		 * Add an Activity Scale Parameter value for a given group.<br>
		 * <br>
		 * <b>Result:</b><br>
		 * {@code <parameter>=(<demands.groupId>:<value>,<maxValue>)}
		 * <br>
		 * If a value with the same demand group id is already set within the given parameter, it will be overwritten by
		 * this call.
		 *
		 * @param parameterName the parameter name
		 * @param groupId       the demand group id, e.g. {@code alp::skill}
		 * @param value         the low skill value, e.g. {@code 1.0}
		 * @param maxValue      the high skill value, e.g. {@code 10.0}
		 *
		 * @return the {@link T} builder
		 */
		public T addActivityScaleParameterValue(final String parameterName, final String groupId, final String value, final String maxValue) {
			// English locale keeps the formatting independent of the device locale.
			String parameterValue = String.format(Locale.ENGLISH, "(%s:%s,%s)", groupId, value, maxValue);

			// An existing entry for the same group is dropped first, so each group appears once.
			if (has(parameterName)) {
				Set<String> skillLevels = dropActivityScaleDifficultiesGroupId(
					get(parameterName),
					groupId);
				skillLevels.add(parameterValue);

				set(parameterName, skillLevels);
			} else {
				set(parameterName, parameterValue);
			}

			//noinspection unchecked
			return self();
		}

		/**
		 * Deletes the parameter value for a group.<br>
		 * <br>
		 * <b>Result:</b><br>
		 * {@code <parameter>=(<demands.groupId:....)} will be removed from the value of the given parameter.
		 *
		 * @param parameterName the parameter name
		 * @param groupId       the demand group id, e.g. {@code alp::skill}
		 *
		 * @return the {@link T} builder
		 */
		public T removeActivityScaleParameterValue(final String parameterName, final String groupId) {
			if (has(parameterName)) {
				set(parameterName,
					dropActivityScaleDifficultiesGroupId(
						get(parameterName),
						groupId));
			}

			//noinspection unchecked
			return self();
		}

		/**
		 * Drops the skill level for the given groupId.
		 *
		 * @param skillLevels the skill level as comma-separated list of {@code (<groupId>:<skill>,<skill>)}, e.g.
		 *                    {@code (alp::skill:4.0,7.0),(hiking::fitness:1.0)}
		 * @param groupId     the demand group id, e.g. {@code alp::skill}
		 *
		 * @return a new list without the given groupId
		 */
		private Set<String> dropActivityScaleDifficultiesGroupId(final String skillLevels, final String groupId) {

			// Split on commas that are not inside parentheses or brackets
			final String[] split = skillLevels.split(",(?![^(\\[]*[])])");

			// Insertion order is kept so the re-joined value keeps the original order.
			final Set<String> result = new LinkedHashSet<>(Arrays.asList(split));

			// There should be only one of each kind
			for (Iterator<String> iterator = result.iterator(); iterator.hasNext(); ) {
				// Matching on "(groupId:" avoids removing groups whose id merely starts with the
				// same text.
				if (iterator.next()
					.startsWith(String.format(Locale.ENGLISH, "(%s:", groupId))) {
					iterator.remove();
				}
			}

			return result;
		}

		/**
		 * Apply a filter suggestion and modify the builder.
		 *
		 * @param filterSuggestion the filter suggestion
		 */
		public T apply(final FilterSuggestion filterSuggestion) {
			if (filterSuggestion != null) {
				for (Parameter parameter : filterSuggestion.getParameters()) {
					// The parameter applies when the inversion flag equals the active flag;
					// otherwise its value is removed.
					boolean filterOut = !(parameter.isInvert() == filterSuggestion.isActive());

					if (filterOut) {
						// Multi-value parameters lose only this value; single-value ones are
						// cleared entirely.
						if (parameter.getType() == Parameter.Type.MULTI_VALUE) {
							removeMultiValueParameterValue(parameter.getName(), parameter.getValue());
						} else {
							set(parameter.getName(), (String) null);
						}
					} else {
						if (parameter.getType() == Parameter.Type.MULTI_VALUE) {
							addMultiValueParameterValue(parameter.getName(), parameter.getValue());
						} else {
							set(parameter.getName(), parameter.getValue());
						}
					}
				}
			}

			//noinspection unchecked
			return self();
		}

	}

	// -------------------------------------------------------------------------------------
	// endregion
	// -------------------------------------------------------------------------------------

}
