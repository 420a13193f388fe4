package com.ralsavia.feature.onboarding;

public final class R {
    private R() {
    }
}
