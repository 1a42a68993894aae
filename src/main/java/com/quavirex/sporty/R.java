package com.quavirex.sporty;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 2131558428;

        private string() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;

        private mipmap() {}
    }

    public static final class style {
        public static int Theme_Sporty = 2131624202;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131755008;

        private xml() {}
    }
}
