/*
 * Extends the platform-data module with mapRoyaltiesHit, which takes a non-null set of srns and
 * returns a non-null request whose result is a CommunityResult of Boolean. Like the other members,
 * it is offered both with and without a nullable CachingOptions argument.
 */
package com.zendelix.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.objects.community.CommunityResult;
import java.util.Set;

/**
 * The module interface of {@link com.zendelix.sdk.api.platformdata.PlatformDataApiX}.
 */
public interface PlatformDataModuleX extends PlatformDataModule
{
    @NonNull BaseRequest<CommunityResult<Boolean>> mapRoyaltiesHit(@NonNull Set<String> srns);

    @NonNull BaseRequest<CommunityResult<Boolean>> mapRoyaltiesHit(@NonNull Set<String> srns, @Nullable CachingOptions cachingOptions);
}
