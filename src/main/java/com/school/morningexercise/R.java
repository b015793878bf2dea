package com.school.morningexercise;

/**
 * R 资源类
 */
public final class R {

    private R() {}

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        private layout() {}
    }

    public static final class id {
        public static int webview = 0x7f0800af;
        private id() {}
    }

    public static final class string {
        public static int app_name = 0x7f0d001c;
        private string() {}
    }

    public static final class color {
        public static int colorPrimary = 0x7f05002a;
        public static int colorPrimaryDark = 0x7f05002b;
        public static int colorAccent = 0x7f050029;
        private color() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0e0005;
        private style() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        private mipmap() {}
    }

}
