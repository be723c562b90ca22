package com.zendelix.sdk.objects.search;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.NoClass;
import com.zendelix.sdk.objects.Validatable;

/**
 * This class represents one of several types of content items. All implementations of {@link Validatable} have an {@link #isValid()}
 * method that indicates if an object is represented validly, e.g. when it was created with one of its builders.
 */
@JsonSubTypes({
	// Several wire names map to the same OoiSuggestion class, so the concrete class alone does not
	// tell which kind it is; getType() carries that.
	@JsonSubTypes.Type(name = "tour", value = OoiSuggestion.class),
	@JsonSubTypes.Type(name = "poi", value = OoiSuggestion.class),
	@JsonSubTypes.Type(name = "gastro", value = OoiSuggestion.class),
	@JsonSubTypes.Type(name = "region", value = OoiSuggestion.class),
	@JsonSubTypes.Type(name = "lodging", value = OoiSuggestion.class),
	@JsonSubTypes.Type(name = "skiresort", value = OoiSuggestion.class),
	@JsonSubTypes.Type(name = "hut", value = OoiSuggestion.class),
	@JsonSubTypes.Type(name = "coordinate", value = CoordinateSuggestion.class),
	@JsonSubTypes.Type(name = "location", value = LocationSuggestion.class),
	@JsonSubTypes.Type(name = "search", value = SearchSuggestion.class)
})
@JsonTypeInfo(
	defaultImpl = NoClass.class,
	include = JsonTypeInfo.As.EXISTING_PROPERTY,
	property = "type",
	use = JsonTypeInfo.Id.NAME,
	visible = true)
public abstract class Suggestion
	implements Validatable
{
	// Each constant's raw value must match its @JsonProperty name and the subtype name above, or
	// from() and JSON binding will disagree.
	public enum Type
	{
		@JsonProperty("tour") TOUR("tour"),
		@JsonProperty("poi") POI("poi"),
		@JsonProperty("gastro") GASTRONOMY("gastro"),
		@JsonProperty("region") REGION("region"),
		@JsonProperty("lodging") LODGING("lodging"),
		@JsonProperty("skiresort") SKIRESORT("skiresort"),
		@JsonProperty("hut") HUT("hut"),
		@JsonProperty("coordinate") COORDINATE("coordinate"),
		@JsonProperty("location") LOCATION("location"),
		@JsonProperty("search") SEARCH("search");

		public final String mRawValue;

		Type(String rawValue) {mRawValue = rawValue;}

		/**
		 * Linear scan by exact, case-sensitive match; returns null for an unknown or null raw
		 * value instead of throwing.
		 */
		public static Type from(String rawValue)
		{
			for (Type type : Type.values()) {
				if (type.mRawValue.equals(rawValue)) {
					return type;
				}
			}
			return null;
		}
	}

	private final Type mType;
	private final String mTitle;

	public String getTitle()
	{
		return mTitle;
	}

	public Type getType()
	{
		return mType;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@com.fasterxml.jackson.annotation.JsonIgnore
	public boolean isValid()
	{
		// An object built without a title or with an unrecognised type stays constructible but
		// reports itself invalid.
		return mTitle != null && mType != null;
	}

	/**
	 * The second line shown under the title (e.g. the region of a tour or the coordinates of a
	 * location); may be null.
	 */
	public abstract String getSubtitle();

	/**
	 * Apply an action to this object, implementing the Visitor pattern.
	 *
	 * @param suggestionAction The action to apply.
	 */
	public abstract void apply(ISuggestionAction suggestionAction);

	/**
	 * @see #newBuilder()
	 */
	public abstract static class SuggestionBaseBuilder<T extends SuggestionBaseBuilder<T, V>, V>
	{
		private Type mType;
		private String mTitle;

		SuggestionBaseBuilder() {}

		/**
		 * Copies the base fields so a subclass builder can start from an existing suggestion.
		 */
		SuggestionBaseBuilder(Suggestion value)
		{
			this.mType = value.mType;
			this.mTitle = value.mTitle;
		}

		protected abstract T self();

		@JsonProperty("type")
		public T type(Type type)
		{
			this.mType = type;
			return self();
		}

		@JsonProperty("title")
		public T title(String title)
		{
			this.mTitle = title;
			return self();
		}

		/**
		 * Build the suggestion object.
		 *
		 * @return The new suggestion object.
		 */
		public abstract V build();
	}

	/**
	 * Create a new Builder from this object.
	 *
	 * @return The new Builder.
	 */
	public abstract SuggestionBaseBuilder<?, ? extends Suggestion> newBuilder();

	// Takes the fields as they stand in the builder; no check is made here, validity is left to
	// isValid().
	Suggestion(SuggestionBaseBuilder<?, ? extends Suggestion> builder)
	{
		this.mType = builder.mType;
		this.mTitle = builder.mTitle;
	}
}
