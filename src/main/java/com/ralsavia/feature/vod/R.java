package com.ralsavia.feature.vod;

public final class R {
    private R() {
    }

    public static final class xml {
        public static int searchable = 2131689472;

        private xml() {
        }
    }
}
