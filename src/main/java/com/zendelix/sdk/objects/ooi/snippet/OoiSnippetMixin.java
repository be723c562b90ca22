/*
 * Jackson mix-in whose annotations, once registered for a snippet base type, let one JSON payload
 * be read into the matching concrete snippet class. The value of the JSON "type" property is
 * looked up in the name list below, and the class paired with that name is the one instantiated,
 * each through its own builder.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonSubTypes.Type;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeInfo.Id;
import com.fasterxml.jackson.databind.annotation.NoClass;

/**
 * Each name must equal the raw value of the matching OoiType constant, or that type cannot be
 * resolved; several names differ from the class names, e.g. "gastro" gives GastronomySnippet,
 * "list" gives BasketSnippet and "organisation" gives OrganizationSnippet.
 */
@JsonSubTypes({
        @Type(value = TourSnippet.class, name = "tour"),
        @Type(value = TrackSnippet.class, name = "track"),
        @Type(value = PoiSnippet.class, name = "poi"),
        @Type(value = GastronomySnippet.class, name = "gastro"),
        @Type(value = WebcamSnippet.class, name = "webcam"),
        @Type(value = RegionSnippet.class, name = "region"),
        @Type(value = AvalancheReportSnippet.class, name = "avalancheReport"),
        @Type(value = CommentSnippet.class, name = "comment"),
        @Type(value = ConditionSnippet.class, name = "condition"),
        @Type(value = EventSnippet.class, name = "event"),
        @Type(value = LodgingSnippet.class, name = "lodging"),
        @Type(value = OfferSnippet.class, name = "offer"),
        @Type(value = StorySnippet.class, name = "story"),
        @Type(value = SkiResortSnippet.class, name = "skiresort"),
        @Type(value = LiteratureSnippet.class, name = "literature"),
        @Type(value = BasketSnippet.class, name = "list"),
        @Type(value = HutSnippet.class, name = "hut"),
        @Type(value = UserSnippet.class, name = "user"),
        @Type(value = OrganizationSnippet.class, name = "organisation"),
        @Type(value = GuideSnippet.class, name = "guide"),
        @Type(value = LandingPageSnippet.class, name = "landingpage"),
        @Type(value = KnowledgePageSnippet.class, name = "knowledgepage"),
        @Type(value = CustomPageSnippet.class, name = "custompage"),
        @Type(value = FacilitySnippet.class, name = "facility"),
        @Type(value = TaskSnippet.class, name = "task"),
        @Type(value = ImageSnippet.class, name = "image"),
        @Type(value = DocumentSnippet.class, name = "document"),
        @Type(value = AccessibilityReportSnippet.class, name = "accessibilityReport"),
        @Type(value = ChallengeSnippet.class, name = "challenge"),
        @Type(value = OtherSnippet.class, name = "other"),
})

@JsonTypeInfo(use = Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", defaultImpl = NoClass.class
, visible = true
)
public class OoiSnippetMixin {
}
