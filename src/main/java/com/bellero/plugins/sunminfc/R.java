package com.bellero.plugins.sunminfc;

public final class R {
    private R() {}
}
