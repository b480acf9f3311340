package com.ixtevo.fx.database;

public final class R {
    private R() {}
}
