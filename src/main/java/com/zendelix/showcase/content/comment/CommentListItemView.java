/*
 * A list row that shows a comment or a task. It has a header with the author's name, image and pro
 * icon, the source, the creation time, and edit and answer buttons, plus a content area for the
 * object's type. renderDetailed fills the header from the object's Meta and picks the buttons from
 * ownership, permissions and the answer count. It then passes the same object to a
 * DetailedContentBase subclass that was created for COMMENT or TASK. That content view is created
 * once, either in the constructor or on the first render if the constructor got no type, and it is
 * then kept. Clicks are forwarded to optional listeners that are checked for null only when a
 * click happens.
 */
package com.zendelix.showcase.content.comment;

import static com.bumptech.glide.request.target.Target.SIZE_ORIGINAL;

import android.content.Context;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.zendelix.format.FormattedText;
import com.zendelix.formatting.FormatterFactory;
import com.zendelix.formatting.Labels;
import com.zendelix.hohetauern.R;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAImage;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.objects.ooi.Author;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.Permission;
import com.zendelix.sdk.objects.ooi.Source;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.TaskSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Comment;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.Task;
import com.zendelix.showcase.content.OoiDetailedRenderer;
import com.zendelix.showcase.framework.TextViewUtils;
import com.zendelix.showcase.framework.animation.TransitionUtils;
import com.zendelix.showcase.framework.animation.TransitionUtils.SharedElementProvider;
import com.zendelix.showcase.framework.utils.TaskUtils;

import java.util.ArrayList;
import java.util.List;

public class CommentListItemView extends ConstraintLayout
        implements OoiDetailedRenderer, SharedElementProvider {

    /**
     * Created from the constructor's context and used only for the creation time; the content view
     * builds its own Labels from the factory passed to each render.
     */
    @NonNull
    private Labels dateFormatter;

    private ImageView authorImage;
    private TextView authorText;
    private ImageView authorProIcon;
    private ImageView sourceImage;
    private TextView sourceText;
    private TextView createdAtText;
    private TextView taskCreatedByText;
    private Button editButton;
    private Button answerButton;
    /**
     * Read only inside renderDetailed, so it must be set before a render to take effect.
     */
    private boolean answerButtonEnabled;

    /**
     * When true, the author line is prefixed with "[objectId,authorId] ", or with "no_author_id"
     * in place of a missing author id.
     */
    private boolean debugShowIds;

    /**
     * Stays null for types other than COMMENT and TASK, so renderDetailed tries initContent again
     * on every render of such an object.
     */
    private DetailedContentBase contentView;

    /**
     * Each of these listeners may stay null; the private click handlers check for null, so a tap
     * before a listener is set does nothing.
     */
    @Nullable
    private View.OnClickListener authorClickListener;
    @Nullable
    private ImageClickListener imageClickListener;
    @Nullable
    private View.OnClickListener editClickListener;
    @Nullable
    private View.OnClickListener answerClickListener;
    @Nullable
    private View.OnClickListener showAnswersClickListener;

    /**
     * A null objectType leaves the content area empty until the first render supplies the object's
     * type.
     */
    public CommentListItemView(@NonNull Context context, @Nullable OoiType objectType) {
        super(context);
        initViews(context, objectType);
    }

    //region init Views

    private void initViews(@NonNull Context context, @Nullable OoiType contentType) {
        // The layout is inflated into this view, so this view is the row's root: full width and as
        // tall as its content.
        inflate(context, R.layout.list_item_comment, this);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        authorImage = findViewById(R.id.image_author);
        TypedValue out = new TypedValue();
        // Resolves the theme's selectable background for touch feedback. On API 23 and later it is
        // set as the foreground, because a background is drawn beneath the image content that
        // Glide loads. Older versions only get the background.
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, out, true);
        int resId = out.resourceId;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            authorImage.setForeground(ContextCompat.getDrawable(context, resId));
        } else {
            authorImage.setBackgroundResource(resId);
        }
        authorText = findViewById(R.id.text_author);
        authorProIcon = findViewById(R.id.image_author_pro_icon);
        sourceImage = findViewById(R.id.image_source);
        sourceText = findViewById(R.id.text_source);
        createdAtText = findViewById(R.id.text_created_at);
        taskCreatedByText = findViewById(R.id.text_task_created_by);
        editButton = findViewById(R.id.button_edit);
        answerButton = findViewById(R.id.button_answer);

        dateFormatter = FormatterFactory.of(context).createLabels();

        initContent(context, contentType);
    }

    private void initContent(@NonNull Context context, @Nullable OoiType contentType) {
        // A null type is not an error; renderDetailed calls this again with the object's type.
        if (contentType == null) {
            return; // ignore
        }

        // The content layout goes into the content container, and the content view finds its
        // children by searching that same container.
        ViewGroup parent = findViewById(R.id.content);

        switch (contentType) {
            case COMMENT:
                inflate(context, R.layout.list_item_comment_content_comment, parent);
                contentView = new CommentContentView(parent);
                break;
            case TASK:
                inflate(context, R.layout.list_item_comment_content_task, parent);
                contentView = new TaskInspectionHolder(parent);
                break;
            default:
                // intentionally empty
        }
    }

    //endregion

    //region Config

    public void setDebugShowIds(boolean debugShowIds) {
        this.debugShowIds = debugShowIds;
    }

    public void setAnswerButtonEnabled(boolean enabled) {
        answerButtonEnabled = enabled;
    }

    //endregion

    //region implements OoiDetailedRenderer

    @Override
    public void renderDetailed(@NonNull OAX oax, @NonNull GlideRequests glide, @NonNull FormatterFactory formatterFactory, @NonNull OoiDetailed ooi) {
        // The type check runs first, so the cast to Comment only happens for COMMENT objects.
        boolean isQuestion = ooi.getType() == OoiType.COMMENT && ((Comment) ooi).hasLabel(Label.QUESTION);

        Author author = null;
        Meta meta = ooi.getMeta();
        if (meta != null) {
            author = meta.getAuthor();

            if (author != null && author.getName() != null) {
                boolean proAccount = author.hasLabel(Label.PRO);
                authorProIcon.setVisibility(proAccount ? View.VISIBLE : View.GONE);
                if (isQuestion) {
                    // Questions show the author through a formatted template; other objects show
                    // the bare name.
                    authorText.setText(
                            FormattedText.ofResource(getContext(), R.string.contribution_questionOf)
                                    .withFirst(author.getName())
                                    .getText());
                } else {
                    authorText.setText(author.getName());
                }

                if (author.getId() != null) {
                    // Only authors with an id get link colours and a click listener, since there
                    // is no profile to open without an id.
                    authorProIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.customer_colors__link));
                    if (isQuestion) {
                        // Colours the last name-length characters of the text. For example, with
                        // 18 characters of text and a 5-character name, characters 13 to 18 are
                        // coloured, which matches the name when the template places it at the end.
                        int end = authorText.getText().length();
                        int start = end - author.getName().length();
                        authorText.setText(TextViewUtils.colorRange(authorText.getText(), start, end, ContextCompat.getColor(oax.getContext(), R.color.customer_colors__link)), TextView.BufferType.SPANNABLE);
                    } else {
                        authorText.setTextColor(ContextCompat.getColor(oax.getContext(), R.color.customer_colors__link));
                    }
                    authorText.setOnClickListener(this::onAuthorTextClick);
                } else {
                    // Colour, click listener and icon tint are reset explicitly so a recycled row
                    // does not keep link styling from a previous author.
                    authorText.setTextColor(ContextCompat.getColor(oax.getContext(), R.color.oa_black));
                    authorText.setOnClickListener(null);
                    authorProIcon.setColorFilter(null);
                }
            } else {
                authorText.setText(R.string.authorUnknown);
                authorText.setTextColor(ContextCompat.getColor(oax.getContext(), R.color.oa_black));
                authorText.setOnClickListener(null);
                authorProIcon.setVisibility(GONE);
            }

            // Rebuilds the text as a plain String, so a colour span from the question branch is
            // not carried into the debug text.
            if (debugShowIds) {
                String debugId = "[".concat(ooi.getId())
                        .concat(",")
                        .concat((author != null && author.getId() != null) ? author.getId() : "no_author_id")
                        .concat("] ");
                authorText.setText(debugId.concat(authorText.getText().toString()));
            }

            // task icon and inspection info
            if (ooi.getType() == OoiType.TASK) {
                // For tasks, the author image slot shows a status dot instead of a profile
                // picture.
                Task task = (Task) ooi;
                taskCreatedByText.setVisibility(View.VISIBLE);
                // For inspections the dot is hidden but keeps its space (INVISIBLE), and a
                // "created by" note is shown; other tasks clear that note.
                if (TaskUtils.isInspection((TaskSnippet) task)) {
                    authorImage.setVisibility(View.INVISIBLE);
                    taskCreatedByText.setText(R.string.inspection_created_by);
                } else {
                    authorImage.setVisibility(View.VISIBLE);
                    taskCreatedByText.setText(null);
                }

                // Shrinks the dot to 54 percent; the non-task branch restores a scale of 1 because
                // rows are reused across types.
                authorImage.setScaleX(0.54F);
                authorImage.setScaleY(0.54F);

                // The dot is red for open tasks and green otherwise.
                int icon = task.isOpen() ? R.drawable.ic_circle_red : R.drawable.ic_circle_green;
                authorImage.setImageDrawable(getContext().getDrawable(icon));
                authorImage.setOnClickListener(null);
            } else {
                taskCreatedByText.setVisibility(View.GONE);
                authorImage.setVisibility(View.VISIBLE);

                authorImage.setScaleX(1f);
                authorImage.setScaleY(1f);

                String imageIdentifier = author != null ? author.getProfileImageId() : null;
                int imageSize = getContext().getResources().getDimensionPixelSize(R.dimen.user_image_preview_size);

                // The key combines the image id, or "user_default" when there is none, with the
                // object id. This keeps keys distinct between rows that share the default image.
                ViewCompat.setTransitionName(authorImage, TransitionUtils.buildImageKey(imageIdentifier != null ? imageIdentifier : "user_default", ooi.getId()));

                // maintainAspectWidth asks for an image of the preview width, and
                // override(SIZE_ORIGINAL) stops Glide from scaling it again. The default profile
                // drawable covers both the loading state and a failed load.
                glide
                        .load(OAImage.builder(imageIdentifier)
                                .maintainAspectWidth(imageSize)
                                .build())
                        .priority(Priority.LOW)
                        .override(SIZE_ORIGINAL, SIZE_ORIGINAL)
                        .placeholder(R.drawable.user_profile_image_default)
                        .error(R.drawable.user_profile_image_default)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .circleCrop()
                        .into(authorImage);

                // The click listener is cleared when there is no author id, so a recycled row does
                // not keep an author click from its previous object.
                if (author != null && author.getId() != null) {
                    authorImage.setOnClickListener(this::onAuthorImageClick);
                } else {
                    authorImage.setOnClickListener(null);
                }
            }

            // meta is known to be non-null in this branch.
            if (meta.getSource() != null) {
                sourceText.setVisibility(VISIBLE);

                Source source = meta.getSource();
                sourceText.setText(source.getName());

                // The favicon id is read only when a favicon object exists; without an id, the
                // source image is removed and only the name shows.
                String favicon = null;
                if (source.getFavicon() != null) {
                    favicon = source.getFavicon().getId();
                }

                if (favicon != null) {
                    sourceImage.setVisibility(VISIBLE);
                    glide
                            .load(OAImage.builder(favicon).build())
                            .priority(Priority.LOW)
                            .into(sourceImage);
                } else {
                    sourceImage.setVisibility(GONE);
                }
            } else {
                // INVISIBLE rather than GONE keeps the header layout the same height whether or
                // not there is a source or date.
                sourceText.setVisibility(INVISIBLE);
                sourceImage.setVisibility(INVISIBLE);
            }

            if (meta.getTimestamp() != null && meta.getTimestamp().getCreatedAt() != null) {
                createdAtText.setVisibility(VISIBLE);
                // Unlike the content date, this format includes the time.
                createdAtText.setText(dateFormatter.fromNameAndSuffix(meta.getTimestamp().getCreatedAt(), null).formatWithFlags(DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME));
            } else {
                createdAtText.setVisibility(INVISIBLE);
            }
        } else {
            // With no Meta at all, every header field is reset to the unknown-author state so
            // nothing from a previous object remains.
            authorText.setText(R.string.authorUnknown);
            authorImage.setImageResource(R.drawable.user_profile_image_default);
            authorImage.setOnClickListener(null);
            authorProIcon.setVisibility(GONE);

            authorText.setTextColor(ContextCompat.getColor(oax.getContext(), R.color.oa_black));
            authorText.setOnClickListener(null);

            sourceText.setVisibility(INVISIBLE);
            sourceImage.setVisibility(INVISIBLE);
            createdAtText.setVisibility(INVISIBLE);
        }

        // Editing is offered for content the user owns, or, when the DMS flag resource is true,
        // for objects whose Meta grants UPDATE.
        boolean canHandleContribution =
                RepositoryManager.instance(getContext()).utils().isOwnedContent(ooi)
                        || (getContext().getResources().getBoolean(R.bool.dms__enabled)
                        && ooi.getMeta() != null
                        && ooi.getMeta().getPermissions().contains(Permission.UPDATE));
        if (canHandleContribution) {
            editButton.setVisibility(VISIBLE);
            editButton.setOnClickListener(this::onEditClick);
        } else {
            editButton.setVisibility(GONE);
        }

        // The answer button exists only for comments, and only when it was enabled before this
        // render.
        if (answerButtonEnabled && ooi.getType() == OoiType.COMMENT) {
            Comment comment = (Comment) ooi;
            answerButton.setVisibility(VISIBLE);

            // With no answers, the button invites a reply (answer for questions, comment
            // otherwise). With answers, it shows the count, for example "3 answers", and opens the
            // list.
            if (comment.getAnswers().isEmpty()) {
                answerButton.setText(isQuestion ? R.string.answerOn : R.string.commentOn);
                answerButton.setOnClickListener(this::onAnswerClick);
            } else {
                answerButton.setText(FormattedText.ofQuantity(getContext(),
                        isQuestion ? R.plurals.answer_quantity : R.plurals.comment_quantity,
                        comment.getAnswers().size())
                        .getText());
                answerButton.setOnClickListener(this::onShowAnswersClick);
            }
        } else {
            answerButton.setVisibility(GONE);
        }

        // Covers rows built without a type: the content view is created from the first rendered
        // object's type.
        if (contentView == null) {
            initContent(getContext(), ooi.getType());
        }

        if (contentView != null) {
            contentView.renderDetailed(oax, glide, formatterFactory, ooi);

            // The listener is set again on every render; it forwards image indices 0 to 2 to this
            // row's image listener.
            contentView.setImageClickListener(this::onContentImageClick);
        }
    }

    //endregion

    //region onClick

    private void onAuthorTextClick(@NonNull View view) {
        if (authorClickListener != null) {
            authorClickListener.onClick(view);
        }
    }

    /**
     * Taps on the author name and on the author image both go to the same author listener.
     */
    private void onAuthorImageClick(@NonNull View view) {
        if (authorClickListener != null) {
            authorClickListener.onClick(view);
        }
    }

    private void onEditClick(@NonNull View view) {
        if (editClickListener != null) {
            editClickListener.onClick(view);
        }
    }

    private void onAnswerClick(@NonNull View view) {
        if (answerClickListener != null) {
            answerClickListener.onClick(view);
        }
    }

    private void onShowAnswersClick(@NonNull View view) {
        if (showAnswersClickListener != null) {
            showAnswersClickListener.onClick(view);
        }
    }

    /**
     * index is 0, 1 or 2, matching the image slot tapped in the content view.
     */
    private void onContentImageClick(int index) {
        if (imageClickListener != null) {
            imageClickListener.onImageClick(index);
        }
    }

    //endregion

    //region implements SharedElementProvider

    @NonNull
    @Override
    public List<Pair<View, String>> loadSharedElements(Object... args) {
        // Content images come first and the author image last, so callers get the elements in that
        // order.
        List<Pair<View, String>> result = new ArrayList<>();

        if (contentView != null) {
            result.addAll(contentView.loadSharedElements(args));
        }

        if (authorImage != null) {
            result.add(new Pair<>(authorImage, ViewCompat.getTransitionName(authorImage)));
        }

        return result;
    }

    //endregion

    //region Event Callback

    public void setOnAuthorClickListener(@Nullable View.OnClickListener listener) {
        authorClickListener = listener;
    }

    public void setOnImageClickListener(@Nullable ImageClickListener listener) {
        imageClickListener = listener;
    }

    public void setOnEditClickListener(@Nullable View.OnClickListener listener) {
        editClickListener = listener;
    }

    public void setOnAnswerClickListener(@Nullable View.OnClickListener listener) {
        answerClickListener = listener;
    }

    public void setOnShowAnswersClickListener(@Nullable View.OnClickListener listener) {
        showAnswersClickListener = listener;
    }

    //endregion

    //region Listener Interfaces

    public interface ImageClickListener {
        /**
         * position is the index of the tapped preview slot: 0, 1 or 2.
         */
        void onImageClick(int position);
    }

    //endregion
}
