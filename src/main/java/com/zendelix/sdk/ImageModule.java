package com.zendelix.sdk;

import com.zendelix.sdk.api.image.BaseImageOptions;

/**
 * The module interface of {@link com.zendelix.sdk.api.image.ImgOAStatic}.
 */
public interface ImageModule extends BaseModule
{
    String getImageUrl(String oaImageId);

    String getImageUrl(String oaImageId, BaseImageOptions options);
}
