// Stand-in for the store's billing library (not the real one): written from the app's call sites only.
// Billing result: a response code (0 OK, 1 user canceled, 7 item already owned, -2 feature not supported, ...).
package com.android.billingclient.api;

public final class d_2 {
    private final int responseCode;

    d_2(int responseCode) {
        this.responseCode = responseCode;
    }

    /** Response code. */
    public int a() {
        return responseCode;
    }
}
