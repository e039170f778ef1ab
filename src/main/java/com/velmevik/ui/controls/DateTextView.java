/*
 * Shows the current date from AnyPlayer2Time. A self-reposting main-thread runnable refreshes it
 * every minute while the timer runs, and a time-change listener refreshes it while the view is
 * attached. Detaching stops the timer and unregisters the listener, and reattaching re-registers
 * only the listener, so setAct or startTimer must be called again to get periodic refresh.
 */
package com.velmevik.ui.controls;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.velmevik.main.Utils;
import com.velmevik.main.time.AnyPlayer2Time;

import java.util.Date;

public class DateTextView extends AppCompatTextView {
	private static final long UPDATE_PERIOD_MS = 60L * 1000L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean timerStarted;

	private final AnyPlayer2Time.Listener timeChangeListener = this::updateDateTimeUI;

	// A Runnable that re-posts itself
	private final Runnable updateRunnable = new Runnable() {
		@Override
		public void run() {
			// Ends the chain if stopTimer ran after this run was already queued.
			if (!timerStarted) return;
			updateDateTimeUI();
			handler.postDelayed(this, UPDATE_PERIOD_MS);
		}
	};

	public DateTextView(Context context) {
		super(context);
	}

	public DateTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DateTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setAct(Activity act) {
		if (act == null) stopTimer();
		else startTimer();
	}

	/**
	 * Clock or formatting failures are swallowed, and the previous text stays.
	 */
	public void updateDateTimeUI() {
		try {
			Date dt = AnyPlayer2Time.now();
			String dateStr = ClockTextPolicy.date(
					dt,
					d -> Utils.getDateForUIStr(d, Utils.getStringFromDateTime(d))
			);
			// Update on UI thread (safe)
			if (Looper.myLooper() == Looper.getMainLooper()) {
				setText(dateStr);
			} else {
				// Off the main thread the text is posted, because views may only be changed on
				// their UI thread.
				handler.post(() -> setText(dateStr));
			}
		} catch (Exception ignore) {
		}
	}

	public void startTimer() {
		if (timerStarted) return;
		timerStarted = true;
		// Removing leftover callbacks keeps a single refresh chain, and the text is updated at
		// once instead of after the first minute.
		handler.removeCallbacks(updateRunnable);
		updateDateTimeUI();
		handler.postDelayed(updateRunnable, UPDATE_PERIOD_MS);
	}

	public void stopTimer() {
		timerStarted = false;
		handler.removeCallbacks(updateRunnable);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		AnyPlayer2Time.addListener(timeChangeListener);
	}

	@Override
	protected void onDetachedFromWindow() {
		AnyPlayer2Time.removeListener(timeChangeListener);
		// ensure we don't post after detach
		stopTimer();
		super.onDetachedFromWindow();
	}
}
