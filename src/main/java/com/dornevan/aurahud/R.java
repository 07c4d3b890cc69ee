package com.dornevan.aurahud;

public final class R {

    public static final class drawable {
        public static final int ic_launcher = 0x7F010000;
    }

    public static final class style {
        public static final int AuraDarkTheme = 0x7F020000;
    }
}
