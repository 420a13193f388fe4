package com.ralsavia.feature.settings;

public final class R {
    private R() {
    }
}
