/*
 * Builds a back button, a one-line EditText and a hidden spinner in code, and turns their events
 * into calls on one optional SearchToolbarListener. Text edits, the search key, focus changes and
 * the back tap each report as they happen. setQuery, openSearch and closeSearch let the page drive
 * the field and trigger the same callbacks. Every callback is skipped while no listener is set, so
 * events before setListener are not delivered.
 */
package com.zendelix.showcase.framework.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.zendelix.hohetauern.R;

/**
 * A toolbar that is a search field: a back arrow, the query field (it reports every change and
 * the submit key) and a progress spinner.
 */
public class SearchToolbar extends LinearLayout {

    /** What the page hears; every method has an empty default so a page overrides what it needs. */
    public interface SearchToolbarListener {
        default void onBackClicked() {}
        default void onSearchOpened() {}
        default void onSearchClosed() {}
        default void onSearchCancelled() {}
        default void onSearchCleared() {}
        default void onSearchSubmitted(String query) {}
        default void onSearchTextChanged(String query) {}
        default void onQueryChanged(String query) {}
        default void onFocusChanged(boolean hasFocus) {}
        default void onFilterChanged(boolean isActive) {}
        default void onVoiceSearchClicked() {}
        default boolean onMenuItemClicked(MenuItem menuItem) { return false; }
        default boolean onMenuItemSelected(MenuItem menuItem) { return false; }
    }

    private final ImageButton backButton;
    private final EditText queryView;
    private final ProgressBar progressBar;
    private SearchToolbarListener listener;
    private boolean arrowOnly;

    public SearchToolbar(Context context) {
        this(context, null);
    }

    public SearchToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        backButton = new ImageButton(context);
        backButton.setImageResource(R.drawable.ic_arrow_back_24dp);
        backButton.setBackground(null);
        // The listener is read at click time, so a later setListener takes effect without
        // rebinding; the other handlers here work the same way.
        backButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onBackClicked();
            }
        });
        addView(backButton);

        queryView = new EditText(context);
        queryView.setSingleLine(true);
        // Makes the keyboard offer a search action, whose press arrives in the editor action
        // listener below.
        queryView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        queryView.setOnEditorActionListener((v, actionId, event) -> {
            // A hardware Enter sends both a down and an up event; only the down submits, and the
            // up is still consumed. IME actions come without a key event and submit directly.
            if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
                return true;
            }
            submit();
            return true;
        });
        queryView.setOnFocusChangeListener((v, hasFocus) -> {
            if (listener != null) {
                listener.onFocusChanged(hasFocus);
            }
        });
        queryView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (listener != null) {
                    // Every edit, including the setText in setQuery, reports the full text under
                    // both callback names. Text that has become empty is also reported as cleared.
                    listener.onSearchTextChanged(s.toString());
                    listener.onQueryChanged(s.toString());
                    if (s.length() == 0) {
                        listener.onSearchCleared();
                    }
                }
            }
        });
        // Width 0 with weight 1 makes the field take all the space left between the back button
        // and the spinner.
        addView(queryView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        // The spinner stays hidden until setProgressVisible(true).
        progressBar.setVisibility(GONE);
        addView(progressBar);
    }

    public void setListener(SearchToolbarListener listener) {
        this.listener = listener;
    }

    /** The navigation button stays the back arrow (it never turns into a menu button). */
    public void setArrowOnly(boolean arrowOnly) {
        this.arrowOnly = arrowOnly;
        backButton.setImageResource(R.drawable.ic_arrow_back_24dp);
    }

    public boolean isArrowOnly() {
        return arrowOnly;
    }

    public void setHint(CharSequence hint) {
        queryView.setHint(hint);
    }

    public String getQuery() {
        return queryView.getText().toString();
    }

    /** Sets the query; with submit it is sent as if the user pressed search. */
    public void setQuery(CharSequence query, boolean submit) {
        queryView.setText(query);
        // Puts the cursor after the new text, so further typing appends to it.
        queryView.setSelection(queryView.length());
        if (submit) {
            // Sends the query just set, because submit reads the text back from the field.
            submit();
        }
    }

    public void openSearch() {
        // If the field gains focus here, onFocusChanged(true) fires before onSearchOpened.
        queryView.requestFocus();
        if (listener != null) {
            listener.onSearchOpened();
        }
    }

    public void closeSearch() {
        queryView.clearFocus();
        if (listener != null) {
            listener.onSearchClosed();
        }
    }

    public void setProgressVisible(boolean visible) {
        progressBar.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Shared by the search key and setQuery with submit; it sends the field's current text, which
     * may be empty.
     */
    private void submit() {
        if (listener != null) {
            listener.onSearchSubmitted(getQuery());
        }
    }
}
