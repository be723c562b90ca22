/*
 * Draws a shaded overlay over the whole view with a transparent rectangle cut out of it, plus two
 * round handles at its top-left and bottom-right corners that the user drags to resize it. The
 * rectangle lives in savingRectCoords and is reset to the padded view bounds on every size change.
 * onTouchEvent edits it, and onDraw copies it into savingRect before painting. The fields left,
 * top, right and bottom clamp touch points so handles stay inside the view. Each drag step reports
 * the rectangle in screen coordinates to the listener.
 */
package com.zendelix.showcase.offline;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.zendelix.framework.display.DisplayUtils;
import com.zendelix.hohetauern.R;
import com.zendelix.showcase.framework.DeviceUtils;

public class MapSavingView extends View
{
	public interface OnSavingRectChangedListener
	{
		void onSavingRectChanged(Rect newSavingRect);
	}

	/**
	 * The handle currently being dragged.
	 */
	private enum SavingRectCorner
	{
		TOP_LEFT,
		BOTTOM_RIGHT
	}

	private Paint paint;
	private PorterDuffXfermode clearXfermode;
	private Rect savingRect;

	/**
	 * Innermost allowed handle centres: the view size less its padding and handleRadius plus
	 * handlePadding on each side.
	 */
	private int left;
	private int top;
	private int right;
	private int bottom;
	private int handleRadius;
	private int handlePadding;
	/**
	 * Always ordered left, top, right, bottom in view pixels.
	 */
	private int[] savingRectCoords;
	/**
	 * Null between gestures.
	 */
	private SavingRectCorner activeCorner;
	private OnSavingRectChangedListener savingRectListener;

	public MapSavingView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		init(context);
	}

	private void init(Context context)
	{
		int savingRectStrokeWidthPx = DisplayUtils.dpToPxInt(context, 2.0F);
		handleRadius = DisplayUtils.dpToPxInt(context, 16.0F);
		handlePadding = DisplayUtils.dpToPxInt(context, 5.0F);

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(savingRectStrokeWidthPx);
		clearXfermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);

		// setForceDarkAllowed exists only from API 29; in a dark theme the handles are drawn black
		// instead of white.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			setForceDarkAllowed(false);

			if (DeviceUtils.isDarkTheme(context)) {
				paint.setColor(Color.BLACK);
			}
		}

		initSavingRect();
	}

	/**
	 * At construction left to bottom are still 0, so with a handleAndPadding of 50 px the
	 * coordinates start inverted as [50, 50, -50, -50] until onSizeChanged replaces them.
	 */
	private void initSavingRect()
	{
		savingRect = new Rect();
		int handleAndPadding = handleRadius + handlePadding;

		savingRectCoords = new int[] {
			left + handleAndPadding,
			top + handleAndPadding,
			right - handleAndPadding,
			bottom - handleAndPadding
		};
	}

	public void setOnSavingRectChangedListener(OnSavingRectChangedListener listener)
	{
		savingRectListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);

		int handleAndPadding = handleRadius + handlePadding;
		// Example: w 1080, h 1920, no padding and handleAndPadding 63 give bounds 63, 63, 1017,
		// 1857; any earlier drag is discarded on resize.
		int left = handleAndPadding + getPaddingLeft();
		int top = handleAndPadding + getPaddingTop();
		int right = w - (handleAndPadding + getPaddingRight());
		int bottom = h - (handleAndPadding + getPaddingBottom());

		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
		this.savingRectCoords = new int[] {
			left,
			top,
			right,
			bottom
		};
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		savingRect.set(
			savingRectCoords[0], // left
			savingRectCoords[1], // top
			savingRectCoords[2], // right
			savingRectCoords[3] // bottom
		);

		int mapShadowColor = ContextCompat.getColor(getContext(), R.color.oa_save_map_shadow);

		// Fills the whole view with the shadow so that only the cleared rectangle below lets the
		// content beneath show through.
		canvas.drawColor(mapShadowColor);

		// CLEAR erases the pixels under the rectangle to transparent instead of painting white.
		paint.setXfermode(clearXfermode);
		canvas.drawRect(savingRect, paint);

		// Don't paint the corner handles if the rectangle is empty.
		if (savingRect.width() == 0 || savingRect.height() == 0) {
			return;
		}

		// Cleared so the handles are painted in the paint colour rather than erased.
		paint.setXfermode(null);

		canvas.drawCircle(
			savingRectCoords[0], // left
			savingRectCoords[1], // top
			handleRadius,
			paint
		);

		canvas.drawCircle(
			savingRectCoords[2], // right
			savingRectCoords[3], // bottom
			handleRadius,
			paint
		);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int x = (int) event.getX();
		int y = (int) event.getY();
		// Example: x -10 with left 63 becomes 63, so a handle can never be dragged outside the
		// bounds.
		x = Math.max(left, Math.min(x, right));
		y = Math.max(top, Math.min(y, bottom));

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A press far from both handles falls through to return false, so the view does
				// not take that gesture.
				if (isTouchNearCorner(x, y)) {
					activeCorner = findNearestCorner(x, y);
					return true;
				}
				break;

			case MotionEvent.ACTION_MOVE:
				int handleAndPadding = handleRadius + handlePadding;

				if (activeCorner == null) {
					activeCorner = findNearestCorner(x, y);
				}

				if (activeCorner == SavingRectCorner.TOP_LEFT) {
					// Keeps the corners more than handleAndPadding apart on each axis: with right
					// 500 and handleAndPadding 63, x 450 is rejected because 50 is not above 63.
					if (savingRectCoords[2] > x
						&& Math.abs(savingRectCoords[2] - x) > handleAndPadding) {
						savingRectCoords[0] = x;
					}

					if (savingRectCoords[3] > y
						&& Math.abs(savingRectCoords[3] - y) > handleAndPadding) {
						savingRectCoords[1] = y;
					}

					// The listener is notified and the view is redrawn even when neither
					// coordinate changed.
					notifySavingRectChanged();
					invalidate();
				} else if (activeCorner == SavingRectCorner.BOTTOM_RIGHT) {
					if (savingRectCoords[0] < x
						&& Math.abs(savingRectCoords[0] - x) > handleAndPadding) {
						savingRectCoords[2] = x;
					}

					if (savingRectCoords[1] < y
						&& Math.abs(savingRectCoords[1] - y) > handleAndPadding) {
						savingRectCoords[3] = y;
					}

					notifySavingRectChanged();
					invalidate();
				}
				return true;

			// Up, cancel and any other action end the drag.
			default:
				activeCorner = null;
				return true;
		}

		return false;
	}

	private void notifySavingRectChanged()
	{
		if (savingRectListener != null) {
			savingRectListener.onSavingRectChanged(getAbsoluteSavingRect());
		}
	}

	private boolean isTouchNearCorner(int x, int y)
	{
		double distBetweenPointAndTopLeftCorner =
			Math.sqrt(Math.pow(x - savingRectCoords[0], 2) + Math.pow(y - savingRectCoords[1], 2));
		double distBetweenPointAndBottomRightCorner =
			Math.sqrt(Math.pow(x - savingRectCoords[2], 2) + Math.pow(y - savingRectCoords[3], 2));

		// Touches up to 1.8 handle radii from a handle centre count as grabbing it.
		double allowedDistance = 1.8 * handleRadius;

		return distBetweenPointAndTopLeftCorner <= allowedDistance ||
			distBetweenPointAndBottomRightCorner <= allowedDistance;
	}

	private SavingRectCorner findNearestCorner(int x, int y)
	{
		// Measures against savingRect, the rectangle last drawn, rather than savingRectCoords;
		// equal distances pick the top-left corner.
		double distBetweenPointAndTopLeftCorner =
			Math.sqrt(Math.pow(x - savingRect.left, 2) + Math.pow(y - savingRect.top, 2));
		double distBetweenPointAndBottomRightCorner =
			Math.sqrt(Math.pow(x - savingRect.right, 2) + Math.pow(y - savingRect.bottom, 2));

		if (distBetweenPointAndTopLeftCorner <= distBetweenPointAndBottomRightCorner) {
			return SavingRectCorner.TOP_LEFT;
		}

		return SavingRectCorner.BOTTOM_RIGHT;
	}

	protected Rect getAbsoluteSavingRect()
	{
		// Offsets the view-local rectangle by the view's visible position: with the frame at left
		// 0, top 200 and coordinates [63, 63, 1017, 1857], the result is left 63, top 263, right
		// 1017, bottom 2057.
		Rect globalFrame = new Rect();
		getGlobalVisibleRect(globalFrame);

		Rect r = new Rect();
		r.top = globalFrame.top + savingRectCoords[1];
		r.left = globalFrame.left + savingRectCoords[0];
		r.bottom = r.top + (savingRectCoords[3] - savingRectCoords[1]);
		r.right = r.left + (savingRectCoords[2] - savingRectCoords[0]);
		return r;
	}

}
