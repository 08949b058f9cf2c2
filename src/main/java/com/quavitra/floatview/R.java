package com.quavitra.floatview;

public final class R {

    private R() {
    }

    public static final class drawable {
        public static final int bg_corners = 2131099739;
    }

    public static final class id {
        public static final int time = 2131166136;
        public static final int timems = 2131166137;
    }

    public static final class layout {
        public static final int layout_floatview = 2131362035;
    }

    public static final class raw {
        public static final int s54321 = 2131558401;
        public static final int s575859 = 2131558402;
    }
}
