package com.zendelix.sdk.utils;

import android.os.Handler;
import android.os.Looper;

import com.zendelix.sdk.BaseRequest;

/**
 * Base of requesters for input that changes continuously (type-ahead): a new request replaces the
 * pending one, and it is only sent once the input has rested for the debounce period.
 *
 * @param <T> the result type
 */
public abstract class ContinuousRequester<T>
{
	/**
	 * Receives the result of the latest request.
	 */
	public interface Listener<T>
	{
		void onUpdate(T result);

		void onError();
	}

	public static final int DEFAULT_DEBOUNCE_PERIOD_MS = 300;

	private final int mDebouncePeriodMs;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private Runnable mPendingStart;
	private BaseRequest<T> mRunningRequest;

	protected ContinuousRequester()
	{
		this(DEFAULT_DEBOUNCE_PERIOD_MS);
	}

	protected ContinuousRequester(int debouncePeriodMs)
	{
		mDebouncePeriodMs = debouncePeriodMs;
	}

	/**
	 * Cancels the previous request and starts {@code request} after the debounce period; a null
	 * result is reported as an error.
	 */
	protected void makeRequest(final BaseRequest<T> request, final Listener<T> listener)
	{
		cancel();
		mPendingStart = new Runnable()
		{
			@Override
			public void run()
			{
				mPendingStart = null;
				mRunningRequest = request;
				request.async(result -> {
					if (mRunningRequest != request) {
						return;
					}
					mRunningRequest = null;
					if (result != null) {
						listener.onUpdate(result);
					} else {
						listener.onError();
					}
				});
			}
		};
		if (mDebouncePeriodMs > 0) {
			mHandler.postDelayed(mPendingStart, mDebouncePeriodMs);
		} else {
			mPendingStart.run();
		}
	}

	/**
	 * Drops the pending and the running request; their listeners are not called.
	 */
	public void cancel()
	{
		if (mPendingStart != null) {
			mHandler.removeCallbacks(mPendingStart);
			mPendingStart = null;
		}
		if (mRunningRequest != null) {
			mRunningRequest.cancel();
			mRunningRequest = null;
		}
	}
}
