/*
 * Defines a visitor over the concrete snippet types: each snippet's apply(action) calls
 * action.handle(this), and the compiler picks the overload from the snippet's own class. An
 * implementation must supply every overload, including the general OoiSnippet one.
 */
package com.zendelix.sdk.objects.ooi.snippet;

/**
 * <p>
 * This interface defines actions for the value types of OoiSnippet. To use it, call OoiSnippet.apply(...) with a value type.
 */
public interface OoiSnippetAction {

    //@formatter:off
    public abstract void handle(AccessibilityReportSnippet snippet);

    public abstract void handle(AvalancheReportSnippet snippet);

    public abstract void handle(BasketSnippet snippet);

    public abstract void handle(ChallengeSnippet snippet);

    public abstract void handle(CommentSnippet snippet);

    public abstract void handle(ConditionSnippet snippet);

    public abstract void handle(CustomPageSnippet snippet);

    public abstract void handle(DocumentSnippet snippet);

    public abstract void handle(EventSnippet snippet);

    public abstract void handle(FacilitySnippet snippet);

    /**
     * GastronomySnippet.apply reaches this overload.
     */
    public abstract void handle(GastronomySnippet snippet);

    public abstract void handle(GuideSnippet snippet);

    public abstract void handle(HutSnippet snippet);

    public abstract void handle(ImageSnippet snippet);

    public abstract void handle(KnowledgePageSnippet snippet);

    public abstract void handle(LandingPageSnippet snippet);

    public abstract void handle(LiteratureSnippet snippet);

    public abstract void handle(LodgingSnippet snippet);

    public abstract void handle(OfferSnippet snippet);

    /**
     * Chosen only when the argument's compile-time type is OoiSnippet itself or a type with no
     * more specific overload here.
     */
    public abstract void handle(OoiSnippet snippet);

    public abstract void handle(OrganizationSnippet snippet);

    public abstract void handle(PoiSnippet snippet);

    public abstract void handle(RegionSnippet snippet);

    public abstract void handle(SkiResortSnippet snippet);

    public abstract void handle(StorySnippet snippet);

    public abstract void handle(TaskSnippet snippet);

    public abstract void handle(TourSnippet snippet);

    public abstract void handle(TrackSnippet snippet);

    public abstract void handle(UserSnippet snippet);

    public abstract void handle(WebcamSnippet snippet);
    //@formatter:on
}
