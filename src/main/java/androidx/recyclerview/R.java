package androidx.recyclerview;

public final class R {
    private R() {
    }

    public static final class attr {
        /**
         * The id of the recyclerView style in the theme.
         */
        public static final int recyclerViewStyle = 0x7f0403db;
        public static final int fastScrollEnabled = 0x7f0401f3;
        public static final int fastScrollHorizontalThumbDrawable = 0x7f0401f4;
        public static final int fastScrollHorizontalTrackDrawable = 0x7f0401f5;
        public static final int fastScrollVerticalThumbDrawable = 0x7f0401f6;
        public static final int fastScrollVerticalTrackDrawable = 0x7f0401f7;
        public static final int layoutManager = 0x7f04029c;

        public static final int reverseLayout = 0x7f0403e6;

        public static final int spanCount = 0x7f040438;

        public static final int stackFromEnd = 0x7f040443;

        private attr() {
        }
    }

    public static final class dimen {
        /**
         * Default thickness of fastscroll bars.
         */
        public static final int fastscroll_default_thickness = 0x7f070523;

        /**
         * Margin of fastscroll bars.
         */
        public static final int fastscroll_margin = 0x7f070524;

        /**
         * Minimum range of the fastscroll bar.
         */
        public static final int fastscroll_minimum_range = 0x7f070525;

        public static final int item_touch_helper_max_drag_scroll_per_frame = 0x7f070543;

        public static final int item_touch_helper_swipe_escape_max_velocity = 0x7f070544;

        public static final int item_touch_helper_swipe_escape_velocity = 0x7f070545;

        private dimen() {
        }
    }

    public static final class id {
        public static final int item_touch_helper_previous_elevation = 0x7f0a03c0;

        private id() {
        }
    }

    public static final class styleable {
        private styleable() {
        }

        /**
         * Attributes that can be used with a RecyclerView.
         *
         * @attr ref androidx.recyclerview.R.styleable#RecyclerView_android_orientation
         * @attr ref androidx.recyclerview.R.styleable#RecyclerView_android_clipToPadding
         * @attr ref androidx.recyclerview.R.styleable#RecyclerView_android_descendantFocusability
         * @attr ref androidx.recyclerview.R.styleable#RecyclerView_fastScrollEnabled
         * @attr ref androidx.recyclerview.R.styleable#RecyclerView_fastScrollHorizontalThumbDrawable
         * @attr ref androidx.recyclerview.R.styleable#RecyclerView_fastScrollHorizontalTrackDrawable
         * @attr ref androidx.recyclerview.R.styleable#RecyclerView_fastScrollVerticalThumbDrawable
         * @attr ref androidx.recyclerview.R.styleable#RecyclerView_fastScrollVerticalTrackDrawable
         * @attr ref androidx.recyclerview.R.styleable#RecyclerView_layoutManager
         * @attr ref androidx.recyclerview.R.styleable#RecyclerView_reverseLayout
         * @attr ref androidx.recyclerview.R.styleable#RecyclerView_spanCount
         * @attr ref androidx.recyclerview.R.styleable#RecyclerView_stackFromEnd
         */
        public static final int[] RecyclerView = {
                0x010100c4, 0x010100eb, 0x010100f1, 0x7f0401f3,
                0x7f0401f4, 0x7f0401f5, 0x7f0401f6, 0x7f0401f7,
                0x7f04029c, 0x7f0403e6, 0x7f040438, 0x7f040443
        };

        /**
         * <p>This symbol is the offset where the {@link androidx.recyclerview.R.attr#clipToPadding}
         * attribute's value can be found in the {@link #RecyclerView} array.
         *
         * @attr name android:clipToPadding
         */
        public static final int RecyclerView_android_clipToPadding = 1;

        /**
         * <p>This symbol is the offset where the {@link androidx.recyclerview.R.attr#descendantFocusability}
         * attribute's value can be found in the {@link #RecyclerView} array.
         *
         * @attr name android:descendantFocusability
         */
        public static final int RecyclerView_android_descendantFocusability = 2;

        /**
         * <p>This symbol is the offset where the {@link androidx.recyclerview.R.attr#orientation}
         * attribute's value can be found in the {@link #RecyclerView} array.
         *
         * @attr name android:orientation
         */
        public static final int RecyclerView_android_orientation = 0;

        public static final int RecyclerView_fastScrollEnabled = 3;
        public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        public static final int RecyclerView_fastScrollVerticalThumbDrawable = 6;
        public static final int RecyclerView_fastScrollVerticalTrackDrawable = 7;
        public static final int RecyclerView_layoutManager = 8;
        public static final int RecyclerView_reverseLayout = 9;
        public static final int RecyclerView_spanCount = 10;
        public static final int RecyclerView_stackFromEnd = 11;
    }
}
