package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.NoClass;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;

import java.util.List;

/**
 * The full ("verbose") form of an ooi. Each verbose class extends its snippet class, so a
 * detailed object is also a snippet of its type.
 */
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        property = "type",
        include = JsonTypeInfo.As.EXISTING_PROPERTY,
        visible = true,
        defaultImpl = NoClass.class)
@JsonSubTypes({
        // The same names as on OoiSnippet, mapped to the verbose classes. Being the nearer
        // supertype, these win over OoiSnippet's when a verbose class is read.
        @JsonSubTypes.Type(name = "tour", value = Tour.class),
        @JsonSubTypes.Type(name = "track", value = Track.class),
        @JsonSubTypes.Type(name = "poi", value = Poi.class),
        @JsonSubTypes.Type(name = "gastro", value = Gastronomy.class),
        @JsonSubTypes.Type(name = "webcam", value = Webcam.class),
        @JsonSubTypes.Type(name = "region", value = Region.class),
        @JsonSubTypes.Type(name = "avalancheReport", value = AvalancheReport.class),
        @JsonSubTypes.Type(name = "comment", value = Comment.class),
        @JsonSubTypes.Type(name = "condition", value = Condition.class),
        @JsonSubTypes.Type(name = "event", value = Event.class),
        @JsonSubTypes.Type(name = "lodging", value = Lodging.class),
        @JsonSubTypes.Type(name = "offer", value = Offer.class),
        @JsonSubTypes.Type(name = "story", value = Story.class),
        @JsonSubTypes.Type(name = "skiresort", value = SkiResort.class),
        @JsonSubTypes.Type(name = "literature", value = Literature.class),
        @JsonSubTypes.Type(name = "list", value = Basket.class),
        @JsonSubTypes.Type(name = "hut", value = Hut.class),
        @JsonSubTypes.Type(name = "user", value = User.class),
        @JsonSubTypes.Type(name = "organisation", value = Organization.class),
        @JsonSubTypes.Type(name = "guide", value = Guide.class),
        @JsonSubTypes.Type(name = "landingpage", value = LandingPage.class),
        @JsonSubTypes.Type(name = "knowledgepage", value = KnowledgePage.class),
        @JsonSubTypes.Type(name = "custompage", value = CustomPage.class),
        @JsonSubTypes.Type(name = "facility", value = Facility.class),
        @JsonSubTypes.Type(name = "task", value = Task.class),
        @JsonSubTypes.Type(name = "image", value = Image.class),
        @JsonSubTypes.Type(name = "document", value = Document.class),
        @JsonSubTypes.Type(name = "accessibilityReport", value = AccessibilityReport.class),
        @JsonSubTypes.Type(name = "challenge", value = Challenge.class)
})
public interface OoiDetailed extends OoiSnippet {

    List<Image> getImages();

    Texts getTexts();

    List<CoordinatesItem> getCoordinates();

    boolean isWinter();

    /**
     * Calls the handle overload of the action for the concrete type.
     */
    void apply(OoiDetailedAction action);

    /**
     * Returns the snippet form of this object, with the snippet fields only.
     */
    OoiSnippet asSnippet();

    @Override
    OoiDetailedBuilder<?, ? extends OoiDetailed> newBuilder();
}
