package com.velmevik.main.setup;

/**
 * A screen that is part of the first-run onboarding flow.
 *
 * <p>Implemented as a fail-safe contract: an implementer must explicitly claim to be an onboarding
 * surface, and {@link #active(Object)} is true only for such an implementer.</p>
 */
public interface OnboardingSurface {
	boolean isOnboardingSurface();

	/**
	 * null and non-implementing objects give false, because instanceof is false for null.
	 */
	static boolean active(Object surface) {
		return surface instanceof OnboardingSurface
				&& ((OnboardingSurface) surface).isOnboardingSurface();
	}
}
