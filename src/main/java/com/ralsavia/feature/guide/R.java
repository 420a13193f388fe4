package com.ralsavia.feature.guide;

public final class R {
    private R() {
    }
}
