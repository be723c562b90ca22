/*
 * Bundles general request helpers for the SDK: device ids kept through the inherited
 * getValue/setValue pair, and combinators that build BaseRequest chains from existing requests or
 * plain blocks. after, before, iterative and iterativeResults wrap requests in ChainedRequest,
 * ChainedOptionalRequest or TransformOptionalRequest so that each step starts from the previous
 * result, while block and tileList run code through createBlockRequest. Network helpers go through
 * createBaseRequest or createHttpStreamRequest with optional CachingOptions, and the overloads
 * without options pass null.
 */
package com.zendelix.sdk.api.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.core.TreeNode;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.UtilModule;
import com.zendelix.sdk.api.BaseApiX;
import com.zendelix.sdk.api.ChainedOptionalRequest;
import com.zendelix.sdk.api.ChainedRequest;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.ResultRequest;
import com.zendelix.sdk.api.TransformOptionalRequest;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import okhttp3.HttpUrl;

public class UtilImpl extends BaseApiX implements UtilModule {

    /**
     * Base key for the stored device id; uniqueDeviceIdForAppVersion appends a suffix to it, so
     * the two ids are kept under different keys.
     */
    private static final String KEY_UNIQUE_DEVICE_ID = "unique_device_id";

    public UtilImpl(@NonNull OAX base, @NonNull Configuration configuration) {
        super(base, configuration);
    }

    @Override
    public String uniqueDeviceId() {
        // The first call that finds no stored value creates a random UUID and stores it; later
        // calls return whatever getValue yields for the key, so the id stays the same as long as
        // that stored value is kept.
        String uniqueDeviceId = getValue(KEY_UNIQUE_DEVICE_ID);
        if (uniqueDeviceId == null) {
            uniqueDeviceId = UUID.randomUUID().toString();
            setValue(KEY_UNIQUE_DEVICE_ID, uniqueDeviceId);
        }

        return uniqueDeviceId;
    }

    @Override
    public String uniqueDeviceIdForAppVersion() {
        final String appVersion = "3.7.4";

        // The key is the base key plus an underscore and the version string, e.g.
        // unique_device_id_3.7.4, so this id is generated and stored separately from the one
        // returned by uniqueDeviceId.
        String key = KEY_UNIQUE_DEVICE_ID + "_" + appVersion;
        String uniqueDeviceId = getValue(key);
        if (uniqueDeviceId == null) {
            uniqueDeviceId = UUID.randomUUID().toString();
            setValue(key, uniqueDeviceId);
        }

        return uniqueDeviceId;
    }

    @Override
    public <T, V> BaseRequest<V> after(@NonNull BaseRequest<T> request, @NonNull Block<T, V> block) {
        // The block runs only once the given request has produced its value, and the block's
        // return value becomes the result of the request created through createBlockRequest.
        return new ChainedRequest<T, V>(request) {
            @NonNull
            @Override
            public BaseRequest<V> with(@NonNull final T value) {
                return createBlockRequest(new com.zendelix.sdk.api.Block<V>() {
                    @NonNull
                    @Override
                    public V get() {
                        return block.process(value);
                    }
                });
            }
        };
    }

    @Override
    public <T, V> BaseRequest<V> afterOptional(@NonNull BaseRequest<T> request, @NonNull Block<T, V> block) {
        // Same chaining as after, but built on ChainedOptionalRequest, whose with is marked as
        // possibly returning null.
        return new ChainedOptionalRequest<T, V>(request) {
            @Nullable
            @Override
            public BaseRequest<V> with(final @NonNull T value) {
                return createBlockRequest(new com.zendelix.sdk.api.Block<V>() {
                    @NonNull
                    @Override
                    public V get() {
                        return block.process(value);
                    }
                });
            }
        };
    }

    @Override
    public <T> BaseRequest<T> before(@NonNull BaseRequest<T> request, @NonNull Runnable block) {
        // The runnable is wrapped as a Void block request that runs first; its null result is
        // ignored and with hands back the given request unchanged, so the block completes before
        // that request is chained in.
        return new ChainedRequest<Void, T>(createBlockRequest(new com.zendelix.sdk.api.Block<Void>() {
            @NonNull
            @Override
            public Void get() {
                block.run();
                return null;
            }
        })) {
            @NonNull
            @Override
            public BaseRequest<T> with(Void value) {
                return request;
            }
        };
    }

    @Override
    public BaseRequest<Void> block(@NonNull Runnable block) {
        // Adapts a Runnable to a block returning Void, so it can be run as a BaseRequest whose
        // result is always null.
        return createBlockRequest(new com.zendelix.sdk.api.Block<Void>() {
            @NonNull
            @Override
            public Void get() {
                block.run();
                return null;
            }
        });
    }

    @Override
    public <T> BaseRequest<T> block(@NonNull com.zendelix.sdk.api.Block<T> block) {
        return createBlockRequest(block);
    }

    @Override
    public <T> BaseRequest<List<T>> iterativeResults(@NonNull List<BaseRequest<T>> requests) {
        // An empty list yields an immediate empty-list result without running any request; a
        // single request is only mapped to a one-element list, or to an empty list when its result
        // is null.
        if (requests.isEmpty()) {
            return new ResultRequest<>(Collections.emptyList());
        } else if (requests.size() == 1) {
            return new TransformOptionalRequest<T, List<T>>(requests.get(0)) {
                @NonNull
                @Override
                public List<T> to(T result) {
                    return result != null ? CollectionUtils.wrap(result) : Collections.emptyList();
                }
            };
        }

        BaseRequest<List<T>> last = null;

        // With two or more requests the list is consumed front to back: each remove(0) takes the
        // next request, so the caller's list is empty when this returns and must be modifiable.
        do {
            final BaseRequest<T> next = requests.remove(0);
            if (last == null) {
                // The first request creates the result list that every later step reuses.
                last = new TransformOptionalRequest<T, List<T>>(next) {
                    @NonNull
                    @Override
                    public List<T> to(T result) {
                        List<T> results = new ArrayList<>();
                        if (result != null) {
                            results.add(result);
                        }
                        return results;
                    }
                };
            } else {
                // Each further request is chained after the chain built so far and adds its
                // non-null result to the same list, so results keep request order and nulls are
                // dropped: results 1, null, 3 from three requests give [1, 3].
                last = new ChainedOptionalRequest<List<T>, List<T>>(last) {
                    @NonNull
                    @Override
                    public BaseRequest<List<T>> with(final @NonNull List<T> results) {
                        return new TransformOptionalRequest<T, List<T>>(next) {
                            @NonNull
                            @Override
                            public List<T> to(T result) {
                                if (result != null) {
                                    results.add(result);
                                }
                                return results;
                            }
                        };
                    }
                };
            }
        } while (requests.size() > 0);

        return last;
    }

    @Override
    public <T> BaseRequest<Void> iterative(@NonNull List<? extends BaseRequest<? extends T>> requests) {
        // Same structure as iterativeResults, but every result is discarded and the chain finishes
        // with a null Void, so only the order in which the requests run matters.
        if (requests.isEmpty()) {
            return new ResultRequest<>((Void) null);
        } else if (requests.size() == 1) {
            return new TransformOptionalRequest<T, Void>(requests.get(0)) {
                @NonNull
                @Override
                public Void to(T result) {
                    return null;
                }
            };
        }

        BaseRequest<Void> last = null;

        do {
            // Removes from the caller's list just like iterativeResults, so a list of two or more
            // requests ends up empty.
            final BaseRequest<? extends T> next = requests.remove(0);
            if (last == null) {
                last = new TransformOptionalRequest<T, Void>(next) {
                    @Override
                    public Void to(T result) {
                        return null;
                    }
                };
            } else {
                // Wraps the chain built so far; the next request is only created inside with,
                // after the previous one has finished.
                last = new ChainedOptionalRequest<Void, Void>(last) {
                    @NonNull
                    @Override
                    public BaseRequest<Void> with(final Void value) {
                        return new TransformOptionalRequest<T, Void>(next) {
                            @Override
                            public Void to(T result) {
                                return null;
                            }
                        };
                    }
                };
            }
        } while (requests.size() > 0);

        return last;
    }

    @Override
    public BaseRequest<ObjectNode> validatedJson(@NonNull final okhttp3.Request request) {
        return validatedJson(request, null);
    }

    @Override
    public BaseRequest<ObjectNode> validatedJson(@NonNull final okhttp3.Request request, @Nullable CachingOptions cachingOptions) {
        // The HTTP response is mapped to PlainJsonResponse, and createSingleResultRequest turns it
        // into a request for its single ObjectNode; cachingOptions may be null.
        return RequestFactory.createSingleResultRequest(createBaseRequest(request, new TypeReference<PlainJsonResponse>() {}, cachingOptions));
    }

    @Override
    public BaseRequest<ObjectNode> tileList(@NonNull HttpUrl url) {
        return tileList(url, null);
    }

    @Override
    public BaseRequest<ObjectNode> tileList(@NonNull HttpUrl url, @Nullable CachingOptions cachingOptions) {
        // Streams the body of a plain GET on the url, then parses it inside a block; a null stream
        // yields a null result.
        return new ChainedRequest<InputStream, ObjectNode>(inputStream(new okhttp3.Request.Builder().url(url).build(), cachingOptions)) {
            @NonNull
            @Override
            public BaseRequest<ObjectNode> with(final InputStream inputStream) {
                return block(new com.zendelix.sdk.api.Block<ObjectNode>() {
                    @Override
                    @Nullable
                    public ObjectNode get() {
                        if (inputStream == null) {
                            return null;
                        }

                        // Replace ''' with '"' and reformat object-numbers to string-numbers

                        try {
                            // The whole body is read into one string, each line followed by the
                            // platform line separator, so an empty body gives an empty string and
                            // therefore a null result.
                            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                            StringBuilder sb = new StringBuilder();
                            String lineSeparator = System.getProperty("line.separator");

                            String line;
                            while ((line = reader.readLine()) != null) {
                                sb.append(line).append(lineSeparator);
                            }

                            String tileList = sb.toString();
                            if (tileList.isEmpty()) {
                                return null;
                            }

                            // Rewrites the loosely formatted body into JSON: single quotes become
                            // double quotes and number keys are quoted, so {'a':{12:'x'}} becomes
                            // {"a":{"12":"x"}}.
                            tileList = tileList.replace("'", "\"");
                            tileList = StringUtils.replacingPattern(tileList, "(\\d+):", "\"$1\":", false, false);

                            TreeNode tree = ObjectMappers.getSharedMapper().readTree(tileList);
                            // Only a JSON object is returned; any other parsed value, such as an
                            // array, gives null, and a read or parse failure is printed and also
                            // gives null.
                            return tree.isObject() ? (ObjectNode) tree : null;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        return null;
                    }
                });
            }
        };
    }

    @Override
    public BaseRequest<InputStream> inputStream(@NonNull okhttp3.Request request) {
        return inputStream(request, null);
    }

    @Override
    public BaseRequest<InputStream> inputStream(@NonNull okhttp3.Request request, @Nullable CachingOptions cachingOptions) {
        return createHttpStreamRequest(request, cachingOptions);
    }

    @NonNull
    @Override
    public CachingOptions getDefaultCachingOptions() {
        // Defaults for this module: a max-stale of 86400 with the UPDATE_BACKGROUND policy.
        return CachingOptions.builder()
                .maxStale(86400)
                .policy(CachingOptions.Policy.UPDATE_BACKGROUND)
                .build();
    }
}
