/*
 * Declares category-tree requests for object types, either for one OoiType or for a list of them,
 * each answered through a BaseRequest.
 */
package com.zendelix.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.objects.category.CategoryTree;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import java.util.List;

/**
 * The module interface of {@link com.zendelix.sdk.api.category.CategoryApi}.
 */
public interface CategoryModule extends BaseModule
{
    BaseRequest<CategoryTree> loadTree(@NonNull OoiType type);

    BaseRequest<CategoryTree> loadTree(@NonNull OoiType type, @Nullable CachingOptions cachingOptions);

    /**
     * The batch form returns one BaseRequest carrying a plain List of trees, not a
     * PageableRequest.
     */
    BaseRequest<List<CategoryTree>> loadTrees(@NonNull List<OoiType> types);

    BaseRequest<List<CategoryTree>> loadTrees(@NonNull List<OoiType> types, @Nullable CachingOptions cachingOptions);
}
