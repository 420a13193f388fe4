package com.ralsavia.core.designsystem;

public final class R {
    private R() {
    }
}
