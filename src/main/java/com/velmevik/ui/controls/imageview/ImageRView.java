/*
 * An image view that serves as an ImageManager target. setUrl records the wanted url and size, and
 * when the request changes it cancels pending work and clears the view. A retry runnable then
 * polls the manager once a second, calling putImage at most twice per attach. A bitmap is accepted
 * only when its url matches the current one, ignoring case. Accepting it stops retries, notifies
 * the listener, restores hidden views and may fade in the view or its companion.
 */
package com.velmevik.ui.controls.imageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.appcompat.widget.AppCompatImageView;

import com.velmevik.main.Project;
import com.velmevik.main.managers.ImageManager;
import com.velmevik.ui.theme.AnyPlayer2Motion;

public class ImageRView extends AppCompatImageView implements ImageManager.ImageTarget {

	private BitmapListener bitmapListener;
	private boolean hideWhenEmpty;
	private View companion;
	private long fadeInDurationMs;
	private boolean fadeNextBitmap;
	
	String url;
	/**
	 * Counts putImage attempts; at 2 both scheduleRetry and the runnable stop.
	 */
	int counter = 0;
	int width = 0;
	int height = 0;
	
	Boolean hasBitmap = false;
	
	boolean hasDefDrawable = false;
	boolean retryScheduled = false;
	private final Runnable retryRunnable = new Runnable() {
		@Override
		public void run() {
			// The flag is cleared first so that the scheduleRetry calls below are not blocked by
			// it.
			retryScheduled = false;
			if(hasBitmap || url == null || !isAttachedToWindow() || counter >= 2)
				return;
			// While the manager is paused the retry reposts without counting, so it waits as long
			// as the pause lasts.
			if(Project.getProject().getImageManager().getIsPause()) {
				scheduleRetry();
			} else {
				counter++;
				Project.getProject().getImageManager().putImage(ImageRView.this, width, height);
				// Example: first call at about 1 s makes counter 1 and, with no bitmap, reposts;
				// the second at about 2 s makes counter 2, and scheduleRetry then refuses.
				if(!hasBitmap) {
					scheduleRetry();
				}
			}
		}
	};
	
	public ImageRView(Context context) {
		super(context);
		
	}

	public ImageRView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ImageRView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void hideWhenNoImage(View companion) {
		this.hideWhenEmpty = true;
		this.companion = companion;
		if (!hasBitmap) {
			hideWithCompanion();
		}
	}

	/**
	 * Negative values clamp to 0, which disables fading; it applies from the next setUrl that
	 * changes the request, since that arms fadeNextBitmap.
	 */
	public void fadeInWhenLoaded(long durationMs) {
		fadeInDurationMs = Math.max(0L, durationMs);
	}
	
	@Override
	public String getUrl() {
		return url;
	}

	public void setBitmapListener(BitmapListener bitmapListener) {
		this.bitmapListener = bitmapListener;
	}

	public Boolean hasBitmap() {
		return hasBitmap;
	}
	
	@Override
	public int getRequestWidth() {
		return width;
	}

	@Override
	public int getRequestHeight() {
		return height;
	}
	
	@Override
	public boolean isHasDefDrawable() {
		return hasDefDrawable;
	}

	@Override
	public void setHasDefDrawable(boolean hasDefDrawable) {
		this.hasDefDrawable = hasDefDrawable;
	}

	@Override
	public void setUrl(String url, int width, int height) {
		boolean requestChanged = ImageRViewPolicy.hasChanged(this.url, this.width, this.height, url, width, height);
		if (requestChanged) {
			Project.getProject().getImageManager().cancel(this);
			removeCallbacks(retryRunnable);
			animate().cancel();
			setAlpha(1f);
			if (companion != null) {
				companion.animate().cancel();
				companion.setAlpha(1f);
			}
			retryScheduled = false;
			hasDefDrawable = false;
			hasBitmap = false;
			counter = 0;
			// Fading is armed only for a fresh request, so a repeat setUrl with the same request
			// never re-fades a shown image.
			fadeNextBitmap = fadeInDurationMs > 0L;
			super.setImageDrawable(null);
			if (hideWhenEmpty) {
				hideWithCompanion();
			}
		}
		this.url = url;
		this.width = width;
		this.height = height;
		// This is a no-op if a retry is already pending, a bitmap is shown, or the view is
		// detached.
		scheduleRetry();
	}

	@Override
	public void setCachedImageBitmap(Bitmap bm, String url) {
		// Cached bitmaps skip the fade and appear at once.
		fadeNextBitmap = false;
		setImageBitmap(bm, url);
	}
	
	@Override
	public void setImageBitmap(Bitmap bm, String url) {
		if(url.equalsIgnoreCase(this.url) && bm != null) {
			// Reveal needs all of these: no bitmap yet, fade armed, a positive duration and motion
			// enabled.
			boolean reveal = !hasBitmap && fadeNextBitmap && fadeInDurationMs > 0L && AnyPlayer2Motion.isEnabled();
			fadeNextBitmap = false;
			if (reveal) {
				// Alpha is zeroed before the bitmap is set so it never flashes at full opacity;
				// with a companion, the companion fades instead of this view.
				if (companion != null) {
					companion.setAlpha(0f);
				} else {
					setAlpha(0f);
				}
			}
			super.setImageBitmap(bm);
			hasBitmap = true;
			hasDefDrawable = false;
			removeCallbacks(retryRunnable);
			retryScheduled = false;
			if (bitmapListener != null) bitmapListener.onBitmapLoaded(bm, url);			
			if (hideWhenEmpty) {
				setVisibility(View.VISIBLE);
				if (companion != null) companion.setVisibility(View.VISIBLE);
			}
			if (reveal) {
				DecelerateInterpolator interpolator = new DecelerateInterpolator();
				if (companion != null) {
					companion.animate().alpha(1f).setDuration(fadeInDurationMs).setInterpolator(interpolator).start();
				} else {
					animate().alpha(1f).setDuration(fadeInDurationMs).setInterpolator(interpolator).start();
				}
			}
		}
	}

	private void hideWithCompanion() {
		// Cancelling the animation and restoring alpha keeps a later show from staying stuck at a
		// partial fade.
		animate().cancel();
		setAlpha(1f);
		setVisibility(View.GONE);
		if (companion != null) {
			companion.animate().cancel();
			companion.setAlpha(1f);
			companion.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if(!hasBitmap) {
			// Resetting the counter only when no bitmap is shown gives each reattach a fresh two
			// attempts.
			counter = 0;
		}
		scheduleRetry();
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(retryRunnable);
		retryScheduled = false;
		super.onDetachedFromWindow();
	}

	private void scheduleRetry() {
		if(retryScheduled || hasBitmap || url == null || counter >= 2 || !isAttachedToWindow())
			return;
		retryScheduled = true;
		postDelayed(retryRunnable, 1000L);
	}

	public interface BitmapListener {
		void onBitmapLoaded(Bitmap bm, String url);
	}
	
}
