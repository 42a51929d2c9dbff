package com.teldefen.mdimobilelib;

public final class R {
    public static final class attr {
        public static final int behindOffset=0x7f01013a;
        public static final int behindScrollScale=0x7f01013c;
        public static final int behindWidth=0x7f01013b;
        public static final int fadeDegree=0x7f010142;
        public static final int fadeEnabled=0x7f010141;
        public static final int mode=0x7f010137;
        public static final int selectorDrawable=0x7f010144;
        public static final int selectorEnabled=0x7f010143;
        public static final int shadowDrawable=0x7f01013f;
        public static final int shadowWidth=0x7f010140;
        public static final int touchModeAbove=0x7f01013d;
        public static final int touchModeBehind=0x7f01013e;
        public static final int viewAbove=0x7f010138;
        public static final int viewBehind=0x7f010139;
    }
    public static final class drawable {
        public static final int back_icon=0x7f020054;
        public static final int georgia_logo=0x7f0200b1;
        public static final int home=0x7f0200b2;
        public static final int ic_launcher=0x7f0200ea;
        public static final int icon=0x7f02015c;
        public static final int icon_settings=0x7f02015d;
        public static final int logo=0x7f020169;
        public static final int menu_bg=0x7f02016a;
        public static final int menu_long4=0x7f02016f;
        public static final int ncel_horizontal=0x7f02018d;
        public static final int ncel_icon_home=0x7f02018e;
        public static final int ncel_icon_settings=0x7f02018f;
        public static final int nclogo=0x7f020190;
        public static final int nd_home=0x7f020191;
        public static final int nd_horizontal_=0x7f020192;
        public static final int nd_settings=0x7f020193;
        public static final int options=0x7f020194;
        public static final int reveal_icon=0x7f0201c2;
        public static final int shadow=0x7f0201cf;
    }
    public static final class id {
        public static final int back_icon=0x7f0e00f3;
        public static final int custom_actionbar=0x7f0e00f1;
        public static final int custom_actionbar_new=0x7f0e00f7;
        public static final int fullscreen=0x7f0e0062;
        public static final int ga_headerimage=0x7f0e00f4;
        public static final int home_icon=0x7f0e00fa;
        public static final int left=0x7f0e0060;
        public static final int lottery_logo=0x7f0e00f6;
        public static final int margin=0x7f0e0063;
        public static final int mdiDdButton=0x7f0e012e;
        public static final int mdiDdListView=0x7f0e012f;
        public static final int navigation_bar=0x7f0e00f9;
        public static final int ncel_icon=0x7f0e00f8;
        public static final int nd_icon=0x7f0e011a;
        public static final int reveal_icon=0x7f0e00f2;
        public static final int right=0x7f0e0061;
        public static final int selected_view=0x7f0e0021;
        public static final int slidingmenumain=0x7f0e0130;
        public static final int title_icon2=0x7f0e00fb;
        public static final int title_icon3=0x7f0e00fc;
        public static final int title_icon4=0x7f0e00fd;
        public static final int title_text=0x7f0e00f5;
    }
    public static final class layout {
        public static final int custom_actionbar=0x7f030024;
        public static final int custom_actionbar_new=0x7f030025;
        public static final int nd_actionbar=0x7f03002f;
        public static final int newactionbar=0x7f030030;
        public static final int simple_drop_down=0x7f030040;
        public static final int slidingmenumain=0x7f030041;
    }
    public static final class raw {
        public static final int debug_menu=0x7f070005;
    }
    public static final class string {
        public static final int app_name=0x7f080076;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f0a000b;
        public static final int AppTheme=0x7f0a0090;
        public static final int Spinner=0x7f0a00c5;
    }
    public static final class styleable {
        public static final int[] SlidingMenu = {
            0x7f010137, 0x7f010138, 0x7f010139, 0x7f01013a,
            0x7f01013b, 0x7f01013c, 0x7f01013d, 0x7f01013e,
            0x7f01013f, 0x7f010140, 0x7f010141, 0x7f010142,
            0x7f010143, 0x7f010144
        };
        public static final int SlidingMenu_behindOffset = 3;
        public static final int SlidingMenu_behindScrollScale = 5;
        public static final int SlidingMenu_behindWidth = 4;
        public static final int SlidingMenu_fadeDegree = 11;
        public static final int SlidingMenu_fadeEnabled = 10;
        public static final int SlidingMenu_mode = 0;
        public static final int SlidingMenu_selectorDrawable = 13;
        public static final int SlidingMenu_selectorEnabled = 12;
        public static final int SlidingMenu_shadowDrawable = 8;
        public static final int SlidingMenu_shadowWidth = 9;
        public static final int SlidingMenu_touchModeAbove = 6;
        public static final int SlidingMenu_touchModeBehind = 7;
        public static final int SlidingMenu_viewAbove = 1;
        public static final int SlidingMenu_viewBehind = 2;
    };
}
