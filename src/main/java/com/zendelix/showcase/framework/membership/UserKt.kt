@file:JvmName("UserKt")

package com.zendelix.showcase.framework.membership

import com.zendelix.sdk.objects.ooi.LogonOrganization
import com.zendelix.sdk.objects.ooi.Membership
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.User

/**
 * Searches for an authenticated organization by its [id] and returns it if found.
 */
fun User.findLogonOrganization(id: String): LogonOrganization? =
    logonOrgs?.find { it.id == id }

/**
 * Gets the [Permission] set that belongs to an OOI type.
 *
 * @param ooiType The OOI type for which the permissions are requested
 *
 * @return A set of Permissions. Empty set if none is found.
 */
fun User.findContentPermission(ooiType: OoiType): Set<Permission> {
    // Returns the permissions of the first content entry whose type matches; a missing permissions
    // object, content list or match gives an empty set.
    return permissions?.content?.find { it.type == ooiType }?.permissions ?: emptySet()
}

/**
 * Checks whether the membership level is higher than 1.
 *
 * @return true if the level is higher than 1, false otherwise
 */
fun Membership.isProPlusUser(): Boolean {
    // Level 1 and below count as not pro plus; level 2 is the first that does.
    return level > 1
}

fun findBackgroundImage(user: User?): Image? {
    // Returns the first image with the background relation, or null when the user or image list is
    // null.
    return user?.images?.find { it.hasRelation(ImageSnippet.Relation.IS_BACKGROUND) }
}

fun findProfileImage(user: User?): Image? {
    // Returns the first image with the profile relation, or null when the user or image list is
    // null.
    return user?.images?.find { it.hasRelation(ImageSnippet.Relation.IS_PROFILE) }
}
