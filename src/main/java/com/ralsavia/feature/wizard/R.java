package com.ralsavia.feature.wizard;

public final class R {
    private R() {
    }
}
