/*
 * Declares one handle overload for each verbose ooi class, 29 in all, so an implementing class
 * must supply every one of them. Literature, Lodging, Offer, Organization and Poi each call
 * handle(this) from apply. Java picks the overload from the static type of this, which is the
 * concrete class.
 */
package com.zendelix.sdk.objects.ooi.verbose;

/**
 * <p>
 * This interface defines actions for the value types of OoiDetailed. To use it, call OoiDetailed.apply(...) with a value type.
 */
public interface OoiDetailedAction {

    //@formatter:off
    void handle(AccessibilityReport detailed);

    void handle(AvalancheReport detailed);

    void handle(Basket detailed);

    void handle(Challenge detailed);

    void handle(Comment detailed);

    void handle(Condition detailed);

    void handle(CustomPage detailed);

    void handle(Document detailed);

    void handle(Event detailed);

    void handle(Facility detailed);

    void handle(Gastronomy detailed);

    void handle(Guide detailed);

    void handle(Hut detailed);

    void handle(Image detailed);

    void handle(KnowledgePage detailed);

    void handle(LandingPage detailed);

    void handle(Literature detailed);

    void handle(Lodging detailed);

    void handle(Offer detailed);

    /**
     * Organization.apply lands here; the object passed always reports isWinter() as false.
     */
    void handle(Organization detailed);

    void handle(Poi detailed);

    void handle(Region detailed);

    void handle(SkiResort detailed);

    void handle(Story detailed);

    void handle(Task detailed);

    void handle(Tour detailed);

    void handle(Track detailed);

    void handle(User detailed);

    void handle(Webcam detailed);
    //@formatter:on
}
