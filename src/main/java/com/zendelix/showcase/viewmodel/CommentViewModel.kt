/*
 * Binds the shared edit flow of EditOoiViewModel to Comment objects. createRepository supplies a
 * CommentDetailLoader built from the id and arguments. edit hands a builder made from the loaded
 * comment to the caller's block, then saves the rebuilt comment through the same repository.
 */
package com.zendelix.showcase.viewmodel

import android.app.Application
import android.os.Bundle
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.showcase.framework.membership.observeOnce
import com.zendelix.showcase.livedata.CommentDetailLoader
import com.zendelix.showcase.livedata.DataLoader

class CommentViewModel(application: Application) : EditOoiViewModel<Comment, Comment.Builder>(application) {

    override fun createRepository(application: Application, id: String?, arguments: Bundle?): DataLoader<Comment> {
        return CommentDetailLoader(application, id, arguments)
    }

    override fun edit(block: (Comment.Builder, Comment) -> Unit) {
        // The callback returns early on a null comment, so the block is not run and nothing is
        // saved.
        repository.observeOnce { comment: Comment? ->
            comment ?: return@observeOnce
            val builder = comment.newBuilder()

            block(builder, comment)

            repository.save(builder.build())
        }
    }
}
