/*
 * Draws a circular playback indicator whose look follows PlaybackCenterKind: a full track ring, an
 * accent half arc for kinds that show one, and a centered failure glyph with failure colors. A
 * looping animator turns the arc only while the kind spins and the view is attached. setKind,
 * attach and detach all go through applySpin or cancel to keep that rule. Nothing is drawn for
 * NONE.
 */
package com.velmevik.ui.controls;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.velmevik.R;
import com.velmevik.main.Utils;
import com.velmevik.main.player.PlaybackCenterKind;
import com.velmevik.main.player.PlaybackCenterState;
import com.velmevik.ui.theme.AnyPlayer2Theme;

public final class PlaybackCenterRingView extends View {
	private static final float DEFAULT_STROKE_DP = 5f;
	private static final String FAILURE_GLYPH = "!";

	private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint glyphPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF ringBounds = new RectF();
	private final Rect glyphBounds = new Rect();
	/**
	 * One turn every 1.6 s at constant speed, repeating forever. Each frame stores the angle and
	 * redraws.
	 */
	private final ValueAnimator spin = ValueAnimator.ofFloat(0f, 360f);

	private PlaybackCenterKind kind = PlaybackCenterKind.NONE;
	/**
	 * Zero or negative means DEFAULT_STROKE_DP is used.
	 */
	private float strokeDpOverride;
	private float spinDegrees;

	public PlaybackCenterRingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		trackPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setStyle(Paint.Style.STROKE);
		glyphPaint.setTextAlign(Paint.Align.CENTER);
		glyphPaint.setFakeBoldText(true);
		spin.setDuration(1600L);
		spin.setRepeatCount(ValueAnimator.INFINITE);
		spin.setInterpolator(new LinearInterpolator());
		spin.addUpdateListener(animator -> {
			spinDegrees = (float) animator.getAnimatedValue();
			invalidate();
		});
	}

	public PlaybackCenterRingView(Context context) {
		this(context, null);
	}

	public void setKind(PlaybackCenterKind value) {
		// An unchanged kind returns early, so a spinning arc is not restarted.
		if (kind == value) return;
		kind = value;
		applySpin();
		invalidate();
	}

	public PlaybackCenterKind getKind() {
		return kind;
	}

	public void setStrokeDp(float value) {
		if (strokeDpOverride == value) return;
		strokeDpOverride = value;
		invalidate();
	}

	private float strokeDp() {
		return strokeDpOverride > 0f ? strokeDpOverride : DEFAULT_STROKE_DP;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		applySpin();
	}

	@Override
	protected void onDetachedFromWindow() {
		spin.cancel();
		super.onDetachedFromWindow();
	}

	private void applySpin() {
		boolean wantSpin = PlaybackCenterState.ringSpins(kind) && isAttachedToWindow();
		if (wantSpin) {
			// isStarted prevents a restart, which would jump the arc back to the top.
			if (!spin.isStarted()) spin.start();
		} else {
			spin.cancel();
			// Resetting the angle makes a stopped arc start at the top, at -90 degrees.
			spinDegrees = 0f;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (kind == PlaybackCenterKind.NONE) return;
		float strokePx = Utils.convertDpToPixel(strokeDp(), getContext());
		// The stroke is centered on the path, so insetting by half its width keeps it inside the
		// view; a 10 px stroke gives a 5 px inset.
		float inset = strokePx / 2f;
		ringBounds.set(inset, inset, getWidth() - inset, getHeight() - inset);

		trackPaint.setStrokeWidth(strokePx);
		trackPaint.setColor(Utils.getColor(PlaybackCenterState.showsFailureGlyph(kind)
				? R.color.anyplayer2_playback_failed_track
				: R.color.anyplayer2_playback_ring_track));
		canvas.drawArc(ringBounds, 0f, 360f, false, trackPaint);

		if (PlaybackCenterState.showsAccentArc(kind)) {
			arcPaint.setStrokeWidth(strokePx);
			arcPaint.setColor(AnyPlayer2Theme.accent());
			// A 180-degree arc that starts at the top and moves clockwise by spinDegrees.
			canvas.drawArc(ringBounds, -90f + spinDegrees, 180f, false, arcPaint);
		}

		if (!PlaybackCenterState.showsFailureGlyph(kind)) return;
		glyphPaint.setColor(Utils.getColor(R.color.anyplayer2_playback_failed));
		glyphPaint.setTextSize(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP, 30f, getResources().getDisplayMetrics()));
		glyphPaint.getTextBounds(FAILURE_GLYPH, 0, FAILURE_GLYPH.length(), glyphBounds);
		// The baseline sits half the glyph's bounds height below center so the glyph looks
		// vertically centered. In a 100 px tall view with 40 px high bounds, it lands at y = 70.
		canvas.drawText(FAILURE_GLYPH, getWidth() / 2f,
				getHeight() / 2f + glyphBounds.height() / 2f, glyphPaint);
	}
}
