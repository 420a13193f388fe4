package com.ralsavia.feature.player;

public final class R {
    private R() {
    }
}
