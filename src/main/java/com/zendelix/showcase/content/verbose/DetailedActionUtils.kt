package com.zendelix.showcase.content.verbose

import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.User

/**
 * The images of a user profile for its header pager and its gallery.
 */
object DetailedActionUtils {

    /** The profile's images that have an id (none without a user). */
    @JvmStatic
    fun getDetailedImages(user: User?): List<Image> = user?.images.orEmpty().filter { it.id != null }

    /** The profile's images as loadable images, for the gallery and the image viewer. */
    @JvmStatic
    fun getUserImages(user: User): List<OAImage> = getDetailedImages(user).map { OAImage.builder(it).build() }
}
