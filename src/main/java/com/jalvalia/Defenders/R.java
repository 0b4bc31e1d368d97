package com.jalvalia.Defenders;

public final class R {

    public static final class drawable {
        public static final int app_icon = 2130837504;
    }

    public static final class string {
        public static final int Shouhuzhemen = 2131034114;
        public static final int TuiSong_content0 = 2131034116;
        public static final int TuiSong_content1 = 2131034118;
        public static final int TuiSong_content2 = 2131034120;
        public static final int TuiSong_content3 = 2131034122;
        public static final int TuiSong_content4 = 2131034124;
        public static final int TuiSong_content5 = 2131034126;
        public static final int TuiSong_title0 = 2131034115;
        public static final int TuiSong_title1 = 2131034117;
        public static final int TuiSong_title2 = 2131034119;
        public static final int TuiSong_title3 = 2131034121;
        public static final int TuiSong_title4 = 2131034123;
        public static final int TuiSong_title5 = 2131034125;
        public static final int app_name = 2131034130;
        public static final int paycal = 2131034128;
        public static final int payfaill = 2131034129;
        public static final int paysucce = 2131034127;
        public static final int queding = 2131034112;
        public static final int quxiao = 2131034113;
    }
}
