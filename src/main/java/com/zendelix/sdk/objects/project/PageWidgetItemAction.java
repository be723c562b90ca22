package com.zendelix.sdk.objects.project;

/**
 * An action on the page widgets: apply() calls the handle method for the widget's class.
 */
public interface PageWidgetItemAction {

    void handle(PageWidgetTextItem textItem);

    void handle(PageWidgetImageItem imageItem);

    void handle(PageWidgetDatalistItem datalistItem);

    void handle(PageWidgetGalleryItem galleryItem);

    void handle(PageWidgetTeaserItem teaserItem);

    void handle(PageWidgetMapItem mapItem);

    void handle(PageWidgetDividerItem dividerItem);

    void handle(PageWidgetButtonItem buttonItem);

}
