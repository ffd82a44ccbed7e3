package me.dt.fasthybrid;

public final class R {
    public static final class string {
        private string() {}

        public static final int app_name = 2131623966;
    }

    public static final class color {
        private color() {}

        public static final int white = 2131034439;
    }
}
