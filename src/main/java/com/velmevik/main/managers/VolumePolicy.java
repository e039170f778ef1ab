/*
 * Exposes the volume step rule as a static call that delegates to VolumeStepRule.next.
 */
package com.velmevik.main.managers;

public final class VolumePolicy {
    private VolumePolicy() {
    }

    public static int nextDeviceVolume(int current, int min, int max, boolean increase) {
        return VolumeStepRule.next(current, min, max, increase);
    }
}
