package com.sylavo.lib.ble;

public final class R {
    private R() {}
}
