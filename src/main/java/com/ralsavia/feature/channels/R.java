package com.ralsavia.feature.channels;

public final class R {
    private R() {
    }
}
