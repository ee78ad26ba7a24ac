package com.brivonix.android;

public final class R {
    public static final class drawable {
        public static final int ib_logo = 0x7F010000;
        public static final int ic_radio_note = 0x7F010001;
    }
}
