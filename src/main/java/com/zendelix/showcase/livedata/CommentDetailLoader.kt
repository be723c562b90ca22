/*
 * Loads one comment through DataLoader from the comments repository, passing null for the second
 * repository and for the broadcast filters; edit runs the caller's block on a builder made from
 * the given comment and returns the rebuilt comment.
 */
package com.zendelix.showcase.livedata

import android.app.Application
import android.os.Bundle

import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder
import com.zendelix.sdk.api.sync.RepositoryManager

class CommentDetailLoader(application: Application,
    ooiId: String?,
    initialArgs: Bundle?) : DataLoader<Comment>(application,
    RepositoryManager.instance(application).comments,
    null,
    ooiId,
    initialArgs,
    null
) {

    override fun edit(data: Comment, block: (OoiDetailedBuilder<*, *>) -> Unit): Comment {
        return data.newBuilder().also(block).build()
    }

}
