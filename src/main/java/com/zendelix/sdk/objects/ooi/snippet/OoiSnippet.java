package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.NoClass;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.Identifiable;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.ooi.CommunityInfo;
import com.zendelix.sdk.objects.ooi.I18n;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.RelatedRegion;

/**
 * OoiSnippet is the interface for ooi snippets.
 */
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        property = "type",
        include = JsonTypeInfo.As.EXISTING_PROPERTY,
        visible = true,
        defaultImpl = NoClass.class)
@JsonSubTypes({
        // Each name is matched against the existing "type" JSON property to pick the class. With
        // EXISTING_PROPERTY and visible=true, the type value is also passed on to the builder. An
        // unknown name falls back to NoClass, which Jackson treats as no default subtype. A name
        // added here also needs an OoiSnippetAction.handle overload and an apply() in the new
        // class.
        @JsonSubTypes.Type(name = "tour", value = TourSnippet.class),
        @JsonSubTypes.Type(name = "track", value = TrackSnippet.class),
        @JsonSubTypes.Type(name = "poi", value = PoiSnippet.class),
        @JsonSubTypes.Type(name = "gastro", value = GastronomySnippet.class),
        @JsonSubTypes.Type(name = "webcam", value = WebcamSnippet.class),
        @JsonSubTypes.Type(name = "region", value = RegionSnippet.class),
        @JsonSubTypes.Type(name = "avalancheReport", value = AvalancheReportSnippet.class),
        @JsonSubTypes.Type(name = "comment", value = CommentSnippet.class),
        @JsonSubTypes.Type(name = "condition", value = ConditionSnippet.class),
        @JsonSubTypes.Type(name = "event", value = EventSnippet.class),
        @JsonSubTypes.Type(name = "lodging", value = LodgingSnippet.class),
        @JsonSubTypes.Type(name = "offer", value = OfferSnippet.class),
        @JsonSubTypes.Type(name = "story", value = StorySnippet.class),
        @JsonSubTypes.Type(name = "skiresort", value = SkiResortSnippet.class),
        @JsonSubTypes.Type(name = "literature", value = LiteratureSnippet.class),
        @JsonSubTypes.Type(name = "list", value = BasketSnippet.class),
        @JsonSubTypes.Type(name = "hut", value = HutSnippet.class),
        @JsonSubTypes.Type(name = "user", value = UserSnippet.class),
        @JsonSubTypes.Type(name = "organisation", value = OrganizationSnippet.class),
        @JsonSubTypes.Type(name = "guide", value = GuideSnippet.class),
        @JsonSubTypes.Type(name = "landingpage", value = LandingPageSnippet.class),
        @JsonSubTypes.Type(name = "knowledgepage", value = KnowledgePageSnippet.class),
        @JsonSubTypes.Type(name = "custompage", value = CustomPageSnippet.class),
        @JsonSubTypes.Type(name = "facility", value = FacilitySnippet.class),
        @JsonSubTypes.Type(name = "task", value = TaskSnippet.class),
        @JsonSubTypes.Type(name = "image", value = ImageSnippet.class),
        @JsonSubTypes.Type(name = "document", value = DocumentSnippet.class),
        @JsonSubTypes.Type(name = "accessibilityReport", value = AccessibilityReportSnippet.class),
        @JsonSubTypes.Type(name = "challenge", value = ChallengeSnippet.class)
})
public interface OoiSnippet extends Identifiable, Validatable {

    /**
     * <p>
     * Returns the category.
     *
     * @return The Category
     */
    Category getCategory();

    /**
     * <p>
     * Returns the community info object.
     *
     * @return The community info
     */
    CommunityInfo getCommunityInfo();

    /**
     * <p>
     * Returns the I18n object.
     *
     * @return The I18n object
     */
    I18n getI18n();

    /**
     * <p>
     * Returns the Meta object.
     */
    Meta getMeta();

    /**
     * <p>
     * Returns the primary image.
     *
     * @return The primary image
     */
    IdObject getPrimaryImage();

    /**
     * <p>
     * Returns the primary Region.
     *
     * @return The primary Region
     */
    RelatedRegion getPrimaryRegion();

    /**
     * <p>
     * Returns the title.
     *
     * @return The title
     */
    String getTitle();

    /**
     * <p>
     * Returns the OoiType.
     *
     * @return The OoiType
     */
    OoiType getType();

    /**
     * <p>
     * Returns a builder to create a copy of this object.
     *
     * @return A builder for this instance
     */
    OoiSnippetBuilder<?, ? extends OoiSnippet> newBuilder();

    /**
     * <p>
     * Returns the point as ApiLocation.
     *
     * @return The point.
     */
    ApiLocation getPoint();

    // ---

    /**
     * <p>
     * Applies an action to the concrete type.
     */
    void apply(OoiSnippetAction action);
}
