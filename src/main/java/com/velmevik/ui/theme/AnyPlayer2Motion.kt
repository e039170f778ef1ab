package com.velmevik.ui.theme

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.LayoutTransition
import android.animation.ValueAnimator
import android.app.ActivityManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator

import com.velmevik.main.Utils

/**
- Central motion helper views call into instead of animating ad hoc
- Methods are safe to call with null views, and animating ones check the user's
- motion setting (and, where a context is at hand, weak devices) so animation
- is disabled in one place
  *
- Three durations: [FOCUS_SCALE_MS] for immediate focus feedback, [COLUMN_MS]
- for [slide], and [DURATION_MS] for layout transitions ([install]).
  */
  object AnyPlayer2Motion {

  const val FOCUS_SCALE = 1.05f
  private const val FOCUS_SCALE_MS: Long = 120L
  const val COLUMN_MS: Long = 220L
  const val DURATION_MS: Long = 380L

  const val DIALOG_ENTER_MS: Long = 160L
  const val DIALOG_BUTTON_SCALE = 1.02f
  const val FOCUS_SCALE_ROW = 1.02f // subtler focus scale for rows

  private const val PREF = "anyplayer2_motion_enabled"

  // Three-state backing pref: 0 = never set (default derivation applies),
  // 1 = forced on, 2 = forced off.
  private const val STORED_ON = 1
  private const val STORED_OFF = 2

  // Low-RAM flag, at most WEAK_CORES cores or under 2 GB total RAM marks a weak device.
  private const val WEAK_RAM_BYTES = 2L * 1024 * 1024 * 1024
  private const val WEAK_CORES = 2

  @JvmStatic
  fun isEnabled(): Boolean {
  // A missing preference means motion is on. Any stored value except STORED_OFF, including 0, also
  // counts as on.
  val stored = Utils.getIntPref(PREF) ?: return true
  return stored != STORED_OFF
  }

  @JvmStatic
  fun isEnabled(context: Context?): Boolean {
  // An explicit off always wins. A weak device disables motion even when the user forced it on,
  // but only when a context is passed.
  if (!isEnabled()) return false
  if (context != null && isWeakDevice(context)) return false
  return true
  }

  /** Persists the user's explicit motion choice */
  @JvmStatic
  fun setEnabled(enabled: Boolean) {
  Utils.putIntPref(PREF, if (enabled) STORED_ON else STORED_OFF)
  }

  /**
  - Stamps the motion default (off on weak devices) when the stored preference
  - reads 0, and leaves an explicit user choice untouched
    */
    @JvmStatic
    fun applyDefaultIfUnset(context: Context?) {
    context ?: return
    // Only a stored value of exactly 0 gets the default stamped; a null read also returns here.
    // After stamping, the value is 1 or 2, so later calls leave it alone.
    if (Utils.getIntPref(PREF) != 0) return
    setEnabled(!isWeakDevice(context))
    }

  /**
  - True on the OS low-RAM flag, at most [WEAK_CORES] cores, or a known total RAM
  - under [WEAK_RAM_BYTES]
    */
    @JvmStatic
    fun isWeakDevice(context: Context): Boolean {
    val am = context.getSystemService(Context.ACTIVITY_SERVICE)
    // If no ActivityManager is available, the device is treated as not weak.
    as? ActivityManager ?: return false

    if (am.isLowRamDevice) return true
    if (Runtime.getRuntime().availableProcessors() <= WEAK_CORES) return true

    val mem = ActivityManager.MemoryInfo()
    am.getMemoryInfo(mem)
    // A totalMem of 0 means the size is unknown and does not count as weak. The limit is 2 GiB, or
    // 2147483648 bytes; for example, 1.5 GiB counts as weak.
    return mem.totalMem in 1L until WEAK_RAM_BYTES
    }

  /** Z-lift + scale for card focus; scale is the focused factor */
  @JvmStatic
  @JvmOverloads
  fun focusScale(view: View?, focused: Boolean, scale: Float = FOCUS_SCALE) {
  focusScaleTo(view, if (focused) scale else 1f)
  }

  /** Scales view to target; target > 1 = lifted in Z */
  @JvmStatic
  fun focusScaleTo(view: View?, target: Float) {
  view ?: return
  // The Z lift is applied at once and never animated, even when motion is on.
  view.setTranslationZ(if (target > 1f) 1f else 0f)
  if (!isEnabled()) {
  // Cancel first so an in-flight scale can't overwrite the snapped value.
  view.animate().cancel()
  view.setScaleX(target)
  view.setScaleY(target)
  return
  }
  // ViewPropertyAnimator starts from the current scale, so a focus change halfway through
  // continues smoothly.
  view.animate().scaleX(target).scaleY(target).setDuration(FOCUS_SCALE_MS).start()
  }

  /**
  - Resets a view to a known-pristine transform for recycling, so a recycled
  - view never shows a previous focus/translation
    */
    @JvmStatic
    fun releaseForRecycle(view: View?) {
    view ?: return
    // Cancel before resetting, or a running animation would keep writing the old transform after
    // recycling.
    view.animate().cancel()
    view.setTranslationX(0f)
    view.setTranslationY(0f)
    view.setTranslationZ(0f)
    view.setScaleX(1f)
    view.setScaleY(1f)
    }

  /** Fade a freshly shown dialog/modal container in; stays fully visible off */
  @JvmStatic
  fun dialogEnter(view: View?) {
  view ?: return
  view.animate().cancel()
  if (!isEnabled(view.getContext())) {
  view.setAlpha(1f)
  return
  }
  // Reset to transparent before each fade, so a container shown again always fades in from 0.
  view.setAlpha(0f)
  view.animate().alpha(1f).setDuration(DIALOG_ENTER_MS).start()
  }

  /** Dialog button selection lift; off = settles back to 1.0 without animating */
  @JvmStatic
  fun dialogButtonScale(view: View?, selected: Boolean) {
  view ?: return
  val target = if (selected && isEnabled(view.getContext()))
  DIALOG_BUTTON_SCALE else 1f

  view.animate().cancel()
  if (!isEnabled(view.getContext())) {
  view.setScaleX(1f)
  view.setScaleY(1f)
  return
  }
  view.animate().scaleX(target).scaleY(target).setDuration(FOCUS_SCALE_MS).start()
  }

  /**
  - Lets a focused child scale past its parent's bounds — disables clipping on view
  - and each ancestor up to [root] (default: every ancestor)
    */
    @JvmStatic
    fun allowOverflow(view: View?, root: View? = null) {
    var v = view
    // Clipping is turned off on root too, and the walk stops there. It also stops at the first
    // parent that isn't a ViewGroup.
    while (v != null) {
    if (v is ViewGroup) {
    v.setClipChildren(false)
    v.setClipToPadding(false)
    }
    if (v === root) break
    v = v.getParent() as? View
    }
    }

  /** One tick of [slide]'s animation */
  fun interface Step {
  fun apply(value: Float)
  }

  /**
  - Animates a value from -> to, calling step each frame plus onEnd on
  - completion
  - Returns the underlying ValueAnimator, or null if motion was disabled (step
  - already applied with to and onEnd run in that case)
    */
    @JvmStatic
    @JvmOverloads
    fun slide(from: Float, to: Float, step: Step, onEnd: Runnable? = null,
    durationMs: Long = COLUMN_MS): ValueAnimator? {
    // With motion off, step gets the final value and onEnd runs before this returns,
    // synchronously.
    if (!isEnabled()) {
    step.apply(to)
    if (onEnd != null) onEnd.run()
    return null
    }

    val anim = ValueAnimator.ofFloat(from, to)
    anim.duration = durationMs
    anim.interpolator = DecelerateInterpolator()
    // ofFloat makes the animated value a Float, so the cast holds.
    anim.addUpdateListener { step.apply(it.getAnimatedValue() as Float) }

    if (onEnd != null) {
    // ValueAnimator also calls onAnimationEnd after cancel(), so onEnd runs when the returned
    // animator is cancelled.
    anim.addListener(object: AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
    onEnd.run()
    }
    })
    }

    anim.start()
    return anim
    }

  /**
  - Attaches a LayoutTransition to container so layout changes animate instead
  - of snapping; replaces any existing transition
    */
    @JvmStatic
    @JvmOverloads
    fun install(container: ViewGroup?, durationMs: Long = DURATION_MS) {
    container ?: return
    if (!isEnabled()) {
    // Clearing the transition makes layout changes snap even if motion was on when the container
    // was set up.
    container.setLayoutTransition(null)
    return
    }

    val t = LayoutTransition()
    // CHANGING is off by default in LayoutTransition. Without it, size changes not caused by
    // adding or removing children would snap.
    t.enableTransitionType(LayoutTransition.CHANGING)
    t.setDuration(durationMs)
    // Zeroing these delays removes the default staggering, so all transition types start together.
    t.setStartDelay(LayoutTransition.APPEARING, 0)
    t.setStartDelay(LayoutTransition.CHANGE_APPEARING, 0)
    t.setStartDelay(LayoutTransition.DISAPPEARING, 0)
    t.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0)
    t.setInterpolator(LayoutTransition.CHANGING, DecelerateInterpolator())
    t.setInterpolator(LayoutTransition.APPEARING, DecelerateInterpolator())
    t.setInterpolator(LayoutTransition.DISAPPEARING, DecelerateInterpolator())
    container.setLayoutTransition(t)
    }
  }
