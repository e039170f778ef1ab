/*
 * Limits visible toasts to three: a new one shows at once only while fewer are visible, and the
 * next queued one is always index zero.
 */
package com.velmevik.main.managers;

final class ToastStackPolicy {
    static final int MAX_VISIBLE = 3;

    private ToastStackPolicy() {
    }

    static boolean canShowImmediately(final int visibleCount) {
        return visibleCount < MAX_VISIBLE;
    }

    static int nextQueuedIndex() {
        return 0;
    }
}
