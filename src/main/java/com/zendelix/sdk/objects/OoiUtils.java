package com.zendelix.sdk.objects;

import java.util.List;

/**
 * Helpers of the content builders for their image lists. Images are matched by id.
 */
public final class OoiUtils {

    private OoiUtils() {
    }

    /**
     * Adds the image to the end of the list. An image with the same id already in the list is
     * replaced in place if {@code replace} is true, otherwise the list stays as it is. A null list
     * or image changes nothing.
     */
    public static <T extends Identifiable> void addImage(List<T> images, T image, boolean replace) {
        if (images == null || image == null) {
            return;
        }
        int index = indexOf(images, image);
        if (index < 0) {
            images.add(image);
        } else if (replace) {
            images.set(index, image);
        }
    }

    /**
     * Removes the image with the same id as the given one, if there is one.
     */
    public static <T extends Identifiable> void removeImage(List<T> images, T image) {
        if (images == null || image == null) {
            return;
        }
        int index = indexOf(images, image);
        if (index >= 0) {
            images.remove(index);
        }
    }

    private static <T extends Identifiable> int indexOf(List<T> images, T image) {
        for (int i = 0; i < images.size(); i++) {
            T item = images.get(i);
            if (item == image || (item != null && item.getId() != null && item.getId().equals(image.getId()))) {
                return i;
            }
        }
        return -1;
    }
}
