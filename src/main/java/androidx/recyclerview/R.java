package androidx.recyclerview;

public final class R {
    private R() {}

    public static final class attr {
        public static int fastScrollEnabled = 2130968724;
        public static int fastScrollHorizontalThumbDrawable = 2130968725;
        public static int fastScrollHorizontalTrackDrawable = 2130968726;
        public static int fastScrollVerticalThumbDrawable = 2130968727;
        public static int fastScrollVerticalTrackDrawable = 2130968728;
        public static int layoutManager = 2130968772;
        public static int recyclerViewStyle = 2130968836;
        public static int reverseLayout = 2130968843;
        public static int spanCount = 2130968877;
        public static int stackFromEnd = 2130968883;
        private attr() {}
    }

    public static final class dimen {
        public static int fastscroll_default_thickness = 2131165309;
        public static int fastscroll_margin = 2131165310;
        public static int fastscroll_minimum_range = 2131165311;
        public static int item_touch_helper_max_drag_scroll_per_frame = 2131165319;
        public static int item_touch_helper_swipe_escape_max_velocity = 2131165320;
        public static int item_touch_helper_swipe_escape_velocity = 2131165321;
        private dimen() {}
    }

    public static final class id {
        public static int item_touch_helper_previous_elevation = 2131361966;
        private id() {}
    }

    public static final class styleable {
        // Indices into the RecyclerView attribute array below
        public static int RecyclerView_android_clipToPadding = 1;
        public static int RecyclerView_android_orientation = 0;
        public static int RecyclerView_android_descendantFocusability = 2;
        public static int RecyclerView_fastScrollEnabled = 3;
        public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
        public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
        public static int RecyclerView_layoutManager = 8;
        public static int RecyclerView_reverseLayout = 9;
        public static int RecyclerView_spanCount = 10;
        public static int RecyclerView_stackFromEnd = 11;

        public static int[] RecyclerView = new int[]{
                16842948, 16842987, 16842993, 2130968724, 2130968725, 2130968726,
                2130968727, 2130968728, 2130968772, 2130968843, 2130968877, 2130968883};

        private styleable() {}
    }
}
