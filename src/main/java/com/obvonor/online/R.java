package com.obvonor.online;

public final class R {
    private R() {}

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
        public static int activity_splash = 0x7f0b001d;
    }

    public static final class id {
        private id() {}
        public static int rootLayout = 0x7f08007c;
        public static int splashImage = 0x7f080092;
        public static int webView = 0x7f0800ba;
        public static int nativeChatComposer = 0x7f08006b;
        public static int nativeChatInput = 0x7f08006c;
        public static int nativeChatSend = 0x7f08006d;
        public static int idleLockOverlay = 0x7f08005c;
        public static int idleLockCard = 0x7f08005a;
        public static int idleLockTitle = 0x7f08005e;
        public static int idleLockSubtitle = 0x7f08005d;
        public static int idleUnlockSlider = 0x7f08005f;
        public static int idleLockHint = 0x7f08005b;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_obvonor = 0x7f07004f;
        public static int idle_lock_card_bg = 0x7f070058;
        public static int idle_lock_overlay_bg = 0x7f070059;
        public static int idle_lock_slider_progress = 0x7f07005a;
        public static int idle_lock_slider_thumb = 0x7f07005b;
        public static int logo_obvonor = 0x7f07005c;
        public static int ods2k_logo = 0x7f070069;
        public static int splash_icon_transparent = 0x7f07006a;
        public static int splash_screen = 0x7f07006b;
        public static int splash_screen_image = 0x7f07006c;
    }

    public static final class style {
        private style() {}
        public static int Theme_OBVONOR = 0x7f0d010a;
        public static int Theme_OBVONOR_Splash = 0x7f0d010b;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f0f0000;
    }
}
