/*
 * Shows a preference row with a button labelled by the preference's title and passes the button's
 * clicks to a listener set from outside. Each bind looks up the button, sets its text and makes
 * this object its click handler, and onClick forwards to the listener only when one has been set.
 */
package com.zendelix.showcase.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.zendelix.hohetauern.R;

public class ButtonPreference extends Preference implements View.OnClickListener {

  /**
   * Stays null until setOnButtonClickListener runs, so clicks before that do nothing.
   */
  private View.OnClickListener clickListener;

  public ButtonPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  public ButtonPreference(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public ButtonPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ButtonPreference(Context context) {
    super(context);
  }

  @Override
  public void onBindViewHolder(PreferenceViewHolder holder) {
    super.onBindViewHolder(holder);

    Button button = (Button) holder.itemView.findViewById(R.id.preference_button);
    // A row layout without this id binds like a plain preference.
    if (button != null) {
      button.setText(getTitle());
      button.setOnClickListener(this);
    }
  }

  public void setOnButtonClickListener(View.OnClickListener clickListener) {
    this.clickListener = clickListener;
  }

  @Override
  public void onClick(View v) {
    if (clickListener != null) {
      clickListener.onClick(v);
    }
  }
}
