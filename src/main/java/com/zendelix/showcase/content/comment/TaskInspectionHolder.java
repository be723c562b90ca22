/*
 * Shows a task's description and, when the task has one, its inspection date in two text views
 * that the constructor looks up once. handle first runs the base class binding. The long text is
 * used when present and the teaser text otherwise. The date line is formatted into a string
 * resource, or the view is hidden when the task has no inspection date.
 */
package com.zendelix.showcase.content.comment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zendelix.format.FormattedText;
import com.zendelix.sdk.objects.ooi.verbose.Task;
import com.zendelix.showcase.framework.TextViewUtils;
import com.zendelix.skyline.R;

public class TaskInspectionHolder extends DetailedContentBase {

	private final TextView titleView;
	private final TextView inspectedAtView;

	public TaskInspectionHolder(ViewGroup rootView) {
		super(rootView);

		titleView = (TextView) rootView.findViewById(R.id.text);
		inspectedAtView = (TextView) rootView.findViewById(com.zendelix.hohetauern.R.id.text_inspected_at);
	}

	@Override
	public void handle(Task task) {
		super.handle(task);

		// The teaser is used when either the texts object or its long text is null.
		String inspectionDescription = task.getTexts() != null && task.getTexts().getLong() != null ?
				task.getTexts().getLong() : task.getTeaserText();
		titleView.setVisibility(View.VISIBLE);
		TextViewUtils.setTextOrHide(titleView, inspectionDescription);

		// The date view is set to VISIBLE or GONE on every bind, so a reused holder never keeps
		// the state of an earlier task.
		if (task.getDateOfInspection() != null) {
			inspectedAtView.setVisibility(View.VISIBLE);
			final String inspectedAt = session.fromNameAndSuffix(task.getDateOfInspection(), null).formatWithFlags(131092);
			final FormattedText inspectedAtText =
					FormattedText.ofResource(inspectedAtView.getContext(), com.zendelix.hohetauern.R.string.inspection_at).withValue(inspectedAt);
			inspectedAtView.setText(inspectedAtText.getText());
		} else {
			inspectedAtView.setVisibility(View.GONE);
		}
	}
}
