package com.zendelix.sdk.api.util;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendelix.sdk.BaseModule;
import com.zendelix.sdk.OA;
import com.zendelix.sdk.OABase;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.coroutine.RequestDelegate;
import com.zendelix.sdk.api.coroutine.RequestHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Request;

/**
 * Helpers for module instances.
 */
public final class ModuleUtils {

    private ModuleUtils() {
    }

    /**
     * Scopes a module: every request it sends afterwards carries the extra headers and query
     * parameters, and uses the given caching options instead of its own. The module is changed in
     * place (module getters hand out a new instance each time) and returned. A scoped module asks
     * the server: the local contents data source (the device's own copies) is left out, since the
     * sync and the cache refreshes load through it to get the server's version.
     */
    @NonNull
    public static <T extends BaseModule> T mutate(@NonNull T module,
            @Nullable Map<String, String> headers,
            @Nullable Map<String, String> parameters,
            @Nullable CachingOptions cachingOptions) {
        RequestDelegate wrapped = module.getConfiguration().getRequestDelegate();
        module.setConfiguration(module.getConfiguration()
                .newBuilder()
                .requestDelegate(new MutatingRequestDelegate(wrapped, headers, parameters, cachingOptions))
                .contentsDataSource(null)
                .build());
        return module;
    }

    /**
     * A host that the app's manifest sets with a {@code <meta-data>} string under {@code key} (for
     * example {@code com.zendelix.sdk.routingServer} = {@code 10.0.2.2:8443}), else
     * {@code defaultHost}.
     */
    @Nullable
    public static String hostSetting(@NonNull OABase oa, @NonNull String key, @Nullable String defaultHost) {
        if (oa instanceof OA) {
            try {
                android.content.Context context = ((OA) oa).getContext();
                ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                String host = info.metaData != null ? info.metaData.getString(key) : null;
                if (host != null && !host.isEmpty()) {
                    return host;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        return defaultHost;
    }

    private static final class MutatingRequestDelegate implements RequestDelegate {

        private final RequestDelegate mWrapped;
        private final Map<String, String> mHeaders;
        private final Map<String, String> mParameters;
        private final CachingOptions mCachingOptions;

        MutatingRequestDelegate(RequestDelegate wrapped, Map<String, String> headers, Map<String, String> parameters, CachingOptions cachingOptions) {
            mWrapped = wrapped;
            mHeaders = headers;
            mParameters = parameters;
            mCachingOptions = cachingOptions;
        }

        @Nullable
        @Override
        public InputStream request(@NonNull RequestHandler requestHandler, @NonNull Request request, @NonNull CachingOptions cachingOptions) throws IOException {
            Request.Builder builder = request.newBuilder();
            if (mParameters != null && !mParameters.isEmpty()) {
                HttpUrl.Builder url = request.url().newBuilder();
                for (Map.Entry<String, String> parameter : mParameters.entrySet()) {
                    url.setQueryParameter(parameter.getKey(), parameter.getValue());
                }
                builder.url(url.build());
            }
            if (mHeaders != null) {
                for (Map.Entry<String, String> header : mHeaders.entrySet()) {
                    builder.header(header.getKey(), header.getValue());
                }
            }

            Request mutated = builder.build();
            CachingOptions options = mCachingOptions != null ? mCachingOptions : cachingOptions;
            // The wrapped delegate (token, location, CMS rewriting ...) still sees every request.
            InputStream result = mWrapped != null ? mWrapped.request(requestHandler, mutated, options) : null;
            return result != null ? result : requestHandler.request(mutated, options);
        }
    }
}
