package com.ralsavia.feature.dvr;

public final class R {
    private R() {
    }
}
