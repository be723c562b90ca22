/*
 * Lays out a centred column of spinner, message and reload button in code and derives each child's
 * visibility from a single LoadingState. The enum's predicates split each state into busy,
 * erroneous and has-message flags, and setState applies them. setMessage reapplies the current
 * state, so new or cleared text shows or hides at once. State maps its three plain values onto
 * LoadingState for callers that need no message.
 */
package com.zendelix.showcase.framework.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zendelix.hohetauern.R;

/**
 * Shows the loading state of a page over its content: nothing (idle), a spinner (busy) or a
 * reload button (erroneous); the *_MESSAGE states show the message as well.
 */
public class LoadingStateView extends FrameLayout {

    public enum LoadingState {
        IDLE, IDLE_MESSAGE, BUSY, BUSY_MESSAGE, ERRONEOUS, ERRONEOUS_MESSAGE;

        boolean isBusy() {
            return this == BUSY || this == BUSY_MESSAGE;
        }

        boolean isErroneous() {
            return this == ERRONEOUS || this == ERRONEOUS_MESSAGE;
        }

        boolean hasMessage() {
            return this == IDLE_MESSAGE || this == BUSY_MESSAGE || this == ERRONEOUS_MESSAGE;
        }
    }

    /** The plain states under their short name. */
    public enum State {
        /**
         * Each plain value wraps the LoadingState of the same name, so State.BUSY behaves exactly
         * like LoadingState.BUSY.
         */
        IDLE(LoadingState.IDLE), BUSY(LoadingState.BUSY), ERRONEOUS(LoadingState.ERRONEOUS);

        private final LoadingState loadingState;

        State(LoadingState loadingState) {
            this.loadingState = loadingState;
        }

        public LoadingState toLoadingState() {
            return loadingState;
        }
    }

    private final ProgressBar progressBar;
    private final TextView messageView;
    private final Button reloadButton;
    private LoadingState state = LoadingState.IDLE;

    public LoadingStateView(Context context) {
        this(context, null);
    }

    public LoadingStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER);
        progressBar = new ProgressBar(context);
        // The fixed ids let code outside this class find these children with findViewById.
        progressBar.setId(R.id.loading_state_progress);
        messageView = new TextView(context);
        messageView.setId(R.id.loading_state_message);
        messageView.setGravity(Gravity.CENTER);
        reloadButton = new Button(context);
        reloadButton.setId(R.id.loading_state_reload);
        reloadButton.setText(R.string.action_try_reload);
        column.addView(progressBar);
        column.addView(messageView);
        column.addView(reloadButton);
        // The column keeps its own size and sits centred over whatever area the frame covers.
        addView(column, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setState(LoadingState.IDLE);
    }

    public LoadingState getState() {
        return state;
    }

    public void setState(LoadingState state) {
        // A null state is stored as IDLE, so getState never returns null.
        this.state = state == null ? LoadingState.IDLE : state;
        progressBar.setVisibility(this.state.isBusy() ? VISIBLE : GONE);
        reloadButton.setVisibility(this.state.isErroneous() ? VISIBLE : GONE);
        // The message needs both a *_MESSAGE state and some text: BUSY_MESSAGE with an empty
        // message shows just the spinner.
        messageView.setVisibility(this.state.hasMessage() && messageView.length() > 0 ? VISIBLE : GONE);
        // Idle without a message shows nothing, so the content below takes the touches.
        setVisibility(this.state == LoadingState.IDLE ? GONE : VISIBLE);
    }

    public void setState(State state) {
        setState(state.toLoadingState());
    }

    public void setMessage(CharSequence message) {
        messageView.setText(message);
        setState(state);
    }

    public CharSequence getMessage() {
        return messageView.getText();
    }

    public void setOnReloadClickListener(View.OnClickListener listener) {
        // The listener goes straight to the button, which is visible only in the two erroneous
        // states.
        reloadButton.setOnClickListener(listener);
    }
}
