package com.quasaza.ExpressPlayer;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
    }
    public static final class layout {
        public static final int demoplayer=0x7f030000;
        public static final int main=0x7f030001;
        public static final int settings=0x7f030002;
    }
    public static final class menu {
        public static final int mainmenu=0x7f060000;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
    }
    public static final class xml {
        public static final int preferences=0x7f040000;
    }
    public static final class id {
        public static final int videoView=0x7f070000;
        public static final int webView=0x7f070001;
        public static final int settings=0x7f070002;
    }
}
