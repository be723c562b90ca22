/*
 * Builds the Slide transition and the string keys used to name shared elements in transitions. The
 * image key methods all funnel into the String-based buildImageKeyWithSuffix, which picks an id,
 * formats it as "image_<id>" and optionally appends "_<suffix>". Category icon keys are built
 * separately as "category_icon_<id>".
 */
package com.zendelix.showcase.framework.animation;

import android.content.Context;
import android.transition.Slide;
import android.transition.Transition;
import android.view.View;

import androidx.core.util.Pair;

import com.zendelix.sdk.objects.Identifiable;

import java.util.List;
import java.util.Locale;

public class TransitionUtils {

    /**
     * Small interface for attaching a View from the primary fragment to the animation.
     */
    public interface SharedElementProvider {
        /**
         * Returns the views to share, each paired with its transition name (for example a key from
         * buildImageKey); what args carry is up to each implementation.
         */
        List<Pair<View, String>> loadSharedElements(Object... args);
    }

    public static Transition createSlideTransition(Context context, int slideEdge) {
        return new Slide(slideEdge);
    }

    public static String buildImageKey(String oaIdWithoutPrefix, String oaId) {
        return buildImageKeyWithSuffix(oaIdWithoutPrefix, oaId, null);
    }

    public static String buildImageKey(String oaIdWithoutPrefix, Identifiable identifiable) {
        return buildImageKeyWithSuffix(oaIdWithoutPrefix, identifiable, null);
    }

    /**
     * A null identifiable is treated like a null full id, so the result then depends only on
     * oaIdWithoutPrefix.
     */
    public static String buildImageKeyWithSuffix(String oaIdWithoutPrefix, Identifiable identifiable, String suffix) {
        String oaId = (identifiable != null ? identifiable.getId() : null);
        return buildImageKeyWithSuffix(oaIdWithoutPrefix, oaId, suffix);
    }

    /**
     * The full id wins over the id without prefix; the suffix is only appended when some id was
     * found, and with both ids null the result is null even if a suffix is given. Example: oaId
     * "42", suffix "thumb" gives "image_42_thumb"; oaId null, oaIdWithoutPrefix "7", no suffix
     * gives "image_7".
     */
    public static String buildImageKeyWithSuffix(String oaIdWithoutPrefix, String oaId, String suffix) {
        String result = null;
        if (oaId != null) {
            result = String.format(Locale.ENGLISH, "image_%s", oaId);
        }
        if (result == null && oaIdWithoutPrefix != null) {
            result = String.format(Locale.ENGLISH, "image_%s", oaIdWithoutPrefix);
        }
        if (result != null && suffix != null) {
            result = result.concat("_").concat(suffix);
        }
        return result;
    }

    public static String buildCategoryIconKey(Identifiable identifiable) {
        String oaId = (identifiable != null ? identifiable.getId() : null);
        return buildCategoryIconKey(oaId);
    }

    /**
     * Unlike the image keys there is no null check here, so a null id is formatted as the text
     * "null".
     */
    public static String buildCategoryIconKey(String oaId) {
        return String.format(Locale.ENGLISH, "category_icon_%s", oaId);
    }
}
