@file:JvmName("TransitionKeys")

package com.zendelix.showcase.framework.animation

/** TransitionUtils.buildImageKey under the top-level name some views import. */
fun buildImageKey(oaIdWithoutPrefix: String?, oaId: String?): String = TransitionUtils.buildImageKey(oaIdWithoutPrefix, oaId)
