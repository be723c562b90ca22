/*
 * Fills the content area of a comment row with the comment's text, a star rating and the date the
 * comment was experienced on; the preview images above it are handled by the base class. The base
 * renderDetailed assigns session and then calls ooi.apply(this), and the date formatting in handle
 * needs that session, so handle only works when reached through renderDetailed. When a comment has
 * a positive rating but no text, a sentence is built from the author's name and a phrase for the
 * rounded rating.
 */
package com.zendelix.showcase.content.comment;

import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zendelix.format.FormattedText;
import com.zendelix.hohetauern.R;
import com.zendelix.sdk.objects.ooi.verbose.Comment;
import com.zendelix.showcase.framework.TextViewUtils;
import com.zendelix.showcase.framework.views.RatingView;

public class CommentContentView extends DetailedContentBase {

    private final TextView textView;
    private final TextView doneAtView;
    private final RatingView ratingView;

    /**
     * The parent must already hold the inflated comment content layout, because the base
     * constructor and the lookups below both search it for their child views.
     */
    public CommentContentView(@NonNull ViewGroup parent) {
        super(parent);
        ratingView = parent.findViewById(R.id.rating_view);
        textView = parent.findViewById(com.zendelix.skyline.R.id.text);
        doneAtView = parent.findViewById(R.id.text_done_at);
    }

    //region implements OoiDetailedAction

    @Override
    public void handle(@NonNull Comment comment) {
        // Runs the base Comment handler before setting this row's text, rating and date.
        super.handle(comment);

        String text;
        // The long text wins over the teaser. When neither exists, text stays null, and that null
        // is what allows the generated rating sentence below.
        if (comment.getTexts() != null && comment.getTexts().getLong() != null) {
            text = comment.getTexts().getLong();
        } else {
            text = comment.getTeaserText();
        }

        // Visibility is reset first because a recycled row may have hidden this view for an
        // earlier comment; setTextOrHide then decides for this text.
        textView.setVisibility(View.VISIBLE);
        TextViewUtils.setTextOrHide(textView, text);

        // A null or zero rating hides the stars, and no rating sentence is built.
        if (comment.getAssessment() != null && comment.getAssessment() > 0) {
            ratingView.setVisibility(View.VISIBLE);
            ratingView.setRating(comment.getAssessment(), false);

            // The sentence is built only when there is no text and an author name exists, so it
            // never replaces real comment text.
            if (text == null && comment.getMeta() != null && comment.getMeta().getAuthor() != null && comment.getMeta().getAuthor().getName() != null) {
                int assessmentText;
                // Rounding picks the phrase. For example, 3.6 rounds to 4 and uses the fourth
                // phrase. A value that rounds outside 1 to 5 (such as 0.4 rounding to 0, or 7)
                // goes to default, which falls through to case 5.
                switch ((int) Math.round(comment.getAssessment())) {
                    default:
                    case 5:
                        assessmentText = R.string.comment_assessment_5;
                        break;
                    case 4:
                        assessmentText = R.string.comment_assessment_4;
                        break;
                    case 3:
                        assessmentText = R.string.comment_assessment_3;
                        break;
                    case 2:
                        assessmentText = R.string.comment_assessment_2;
                        break;
                    case 1:
                        assessmentText = R.string.comment_assessment_1;
                        break;
                }

                // The template gets the author name as its first value and the rating phrase as
                // its second.
                String assessment =
                        FormattedText.ofResource(ratingView.getContext(), R.string.comment_give_assessment)
                                .withFirst(comment.getMeta().getAuthor().getName())
                                .withSecond(ratingView.getContext().getString(assessmentText))
                                .getText();
                textView.setVisibility(View.VISIBLE);
                TextViewUtils.setTextOrHide(textView, assessment);
            }
        } else {
            ratingView.setVisibility(View.GONE);
        }

        if (comment.getExperiencedAt() != null) {
            doneAtView.setVisibility(View.VISIBLE);
            // session is the Labels object set by the base renderDetailed; these flags give a
            // numeric date with the year and no time.
            String date = session.fromNameAndSuffix(comment.getExperiencedAt(), null)
                    .formatWithFlags(DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
            doneAtView.setText(FormattedText.ofResource(doneAtView.getContext(), R.string.done_on)
                    .withValue(date)
                    .getText());
        } else {
            doneAtView.setVisibility(View.GONE);
        }
    }

    //endregion
}
