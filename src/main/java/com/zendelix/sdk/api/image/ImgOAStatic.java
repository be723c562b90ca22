/*
 * Turns image ids into HTTPS image URLs on a host chosen from the configured API server. An id
 * made only of digits gets an img2 path with an optional size and watermark segment and a .png or
 * .jpg ending. Any other id is returned unchanged. A null id prints a message to standard error
 * and gives null.
 */
package com.zendelix.sdk.api.image;

import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.ImageModule;
import com.zendelix.sdk.OABase;
import com.zendelix.sdk.api.BaseApi;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.utils.UriBuilder;

/**
 * Image API
 */
public class ImgOAStatic
    extends BaseApi
    implements ImageModule
{
    public ImgOAStatic(OABase oaBase, Configuration configuration)
    {
        super(oaBase, configuration);
    }

    @Override
    public String getImageUrl(String oaImageId)
    {
        return getImageUrl(oaImageId, null);
    }

    @Override
    public String getImageUrl(String oaImageId, BaseImageOptions options)
    {
        if (oaImageId != null) {
            // The pattern needs one or more digits, so "12345" is built into a URL. An empty
            // string or any string holding other characters is returned as it is.
            if (oaImageId.matches("[0-9]+")) {
                return getImgUriBuilder(oaImageId, options).build().toString();
            } else {
                return oaImageId;
            }
        } else {
            System.err.println("OASDK - " + this.getClass().getName() + "oaImageId parameter was null");
            return null;
        }
    }

    private UriBuilder getImgUriBuilder(String oaImageId, BaseImageOptions options)
    {
        // Picks the host before the path is built, so the same id gives a different URL for each
        // configured server.
        final ApiImageServer apiImageServer = ApiImageServer.from(getConfiguration().getApiServer());

        final UriBuilder uriBuilder = new UriBuilder()
            .scheme("https")
            .authority(apiImageServer.value())
            .appendPath("img2")
            .appendPath(oaImageId);

        if (options != null) {
            // Without a size and with a watermark the segment is just "w". With a size, the size
            // value is followed by "w" when a watermark is requested.
            String imgSize = "";

            if (options.mSize != null) {
                imgSize = options.mSize.value();
            }

            if (options.mWatermark) {
                imgSize = imgSize.concat("w");
            }

            // Writes an empty segment rather than leaving the segment out, so the extension always
            // stays in the position after the id and the size segment.
            if (imgSize.isEmpty()) {
                uriBuilder.appendEmptyPathSegment();
            } else {
                uriBuilder.appendPath(imgSize);
            }
        } else {
            uriBuilder.appendEmptyPathSegment();
        }

        // The extension is ".png" only when options are given and enable alpha. Null options
        // always end in ".jpg".
        return uriBuilder.appendPath(options != null && options.mEnableAlpha ? ".png" : ".jpg");
    }

    @Override
    public CachingOptions getDefaultCachingOptions()
    {
        // 60*60*24*28 = 2,419,200, which is 28 days if the value is counted in seconds.
        return CachingOptions.builder()
            .maxStale(60 * 60 * 24 * 28)
            .build();
    }

    /**
     * @see Configuration.ApiServer for details
     */
    public static class ApiImageServer
    {
        public static ApiImageServer production()
        {
            return new ApiImageServer("img.static-images.example");
        }

        public static ApiImageServer approval()
        {
            return new ApiImageServer("approval.static-images.example");
        }

        public static ApiImageServer development()
        {
            return new ApiImageServer("imgtesting.static-images.example");
        }

        public static ApiImageServer other(String value)
        {
            return new ApiImageServer(value);
        }

        private final String mApiServer;

        public String value()
        {
            return mApiServer;
        }

        private ApiImageServer(String apiServer)
        {
            mApiServer = apiServer;
        }

        /**
         * Checks production, then approval, then development. Any other server uses its getValue()
         * string directly as the image host.
         */
        public static ApiImageServer from(Configuration.ApiServer apiServer)
        {
            if (apiServer.isProduction()) {
                return production();
            } else if (apiServer.isApproval()) {
                return approval();
            } else if (apiServer.isDevelopment()) {
                return development();
            }

            return other(apiServer.getValue());
        }
    }
}
