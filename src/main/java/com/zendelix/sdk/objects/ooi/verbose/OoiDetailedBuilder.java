package com.zendelix.sdk.objects.ooi.verbose;

import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippetBuilder;

import java.util.List;

/**
 * The builder of a verbose ooi: the snippet setters plus images, texts, coordinates and winter.
 */
public interface OoiDetailedBuilder<T extends OoiDetailedBuilder<T, V>, V extends OoiDetailed> extends OoiSnippetBuilder<T, V> {

    T images(List<Image> images);

    T texts(Texts texts);

    T coordinates(List<CoordinatesItem> coordinates);

    T isWinter(boolean isWinter);

    /**
     * Adds the image, replacing an equal one already present.
     */
    T addImage(Image image);

    /**
     * Adds the image; an equal one already present is replaced only if replace is true.
     */
    T addImage(Image image, boolean replace);

    T removeImage(Image image);
}
