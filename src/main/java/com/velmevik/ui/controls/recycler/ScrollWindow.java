package com.velmevik.ui.controls.recycler;

/** Pure scrolling math for selection and viewport handling. */
public final class ScrollWindow {
    private ScrollWindow() {}

    /**
     * Returns -1 for an empty or negative count, otherwise clamps into 0..itemCount-1; for
     * example, count 5 and position 9 give 4.
     */
    public static int clampSelection(int itemCount, int position) {
        if (itemCount <= 0) return -1;
        return Math.max(0, Math.min(position, itemCount - 1));
    }

    public static int moveSelection(int itemCount, int position, int direction, int steps) {
        int current = clampSelection(itemCount, position);
        if (direction == 0 || steps <= 0 || current < 0) return current;
        // Widened to long so direction * steps cannot overflow; current 3, direction -1, steps 10
        // gives -7, which is then clamped to 0.
        long target = (long) current + ((long) direction * steps);
        if (target > Integer.MAX_VALUE) target = Integer.MAX_VALUE;
        if (target < Integer.MIN_VALUE) target = Integer.MIN_VALUE;
        return clampSelection(itemCount, (int) target);
    }

    /** Clamped number of movement steps before the requested edge is reached. */
    public static int itemsUntilBoundary(int itemCount, int position, int direction) {
        int current = clampSelection(itemCount, position);
        if (current < 0) return 0;
        if (direction > 0) return itemCount - 1 - current;
        if (direction < 0) return current;
        return 0;
    }

    public static boolean isAtEnd(int itemCount, int position) {
        // With itemCount 0, a position of -1 also counts as at the end.
        return position == itemCount - 1 && itemCount >= 0;
    }

    /** A viewport can host scrolling content only when it cannot show every item at once. */
    public static boolean canScroll(int itemCount, int visibleItemCount) {
        return itemCount > Math.max(0, visibleItemCount);
    }

    /** First visible position that keeps the selection inside the current visible span. */
    public static int alignedFirstVisible(int firstVisible, int lastVisible, int selection) {
        if (firstVisible < 0 || lastVisible < firstVisible) return selection;
        int rowsBefore = lastVisible - firstVisible;
        // A selection past the last visible row becomes the bottom row: first 10, last 14,
        // selection 17 gives 13. A selection before the span becomes the first visible row,
        // and one inside the span keeps the current first visible row.
        return selection > lastVisible ? Math.max(selection - rowsBefore, 0) : Math.min(selection, firstVisible);
    }

    /** Extends bottom padding so the usable height contains an exact number of rows. */
    public static int bottomPaddingForWholeItems(int height, int topPadding,
                                                 int baseBottomPadding, int itemStride) {
        int basePadding = Math.max(0, baseBottomPadding);
        if (height <= 0 || itemStride <= 0) {
            return basePadding;
        }
        int contentHeight = height - Math.max(0, topPadding) - basePadding;
        if (contentHeight <= 0) {
            return basePadding;
        }
        // Height 1000, top 20, base 10, stride 90 leaves 970 of content; remainder 70 gives
        // padding 80, leaving exactly 10 rows.
        return basePadding + (contentHeight % itemStride);
    }
}
