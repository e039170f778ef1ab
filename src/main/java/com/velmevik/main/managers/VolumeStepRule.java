/*
 * Moves a volume one step up or down, clamped to min..max; for example, current 0, min 0, down
 * gives 0.
 */
package com.velmevik.main.managers;

public final class VolumeStepRule {
    private VolumeStepRule() {
    }

    public static int next(int current, int min, int max, boolean increase) {
        if (increase) {
            return Math.min(max, current + 1);
        } else {
            return Math.max(min, current - 1);
        }
    }
}
