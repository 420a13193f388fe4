package com.ralsavia.core.data;

public final class R {
    private R() {
    }
}
