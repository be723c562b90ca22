/*
 * Declares the fluent setters shared by ooi snippet builders, plus build() yielding a V. Each
 * setter returns the concrete builder T, so a chain keeps its type. Code holding only this
 * interface can fill common fields and build without knowing which snippet type it makes.
 * Ooi.OoiBaseBuilder implements the setters from type through meta.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.ooi.CommunityInfo;
import com.zendelix.sdk.objects.ooi.I18n;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.RelatedRegion;

/**
 * The setters every ooi builder has, returning the concrete builder T; build() makes a V.
 */
public interface OoiSnippetBuilder<T extends OoiSnippetBuilder<T, V>, V extends OoiSnippet> {

    T id(String id);

    T set(String key, Object value);

    T type(OoiType type);

    T title(String title);

    T category(Category category);

    T point(ApiLocation point);

    T primaryImage(IdObject primaryImage);

    T primaryRegion(RelatedRegion primaryRegion);

    T communityInfo(CommunityInfo communityInfo);

    T i18n(I18n i18n);

    T meta(Meta meta);

    V build();
}
