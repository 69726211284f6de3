// Stand-in for the store's billing library (not the real one): written from the app's call sites only.
// A purchase as the stand-in reports it. Only a test's own call (a_2.addPurchase) creates one.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class Purchase {
    private final String token;
    private final List<String> products;
    private final int state;
    private final long time;
    private volatile boolean acknowledged;

    Purchase(String token, List<String> products, int state, long time, boolean acknowledged) {
        this.token = token;
        this.products = Collections.unmodifiableList(products);
        this.state = state;
        this.time = time;
        this.acknowledged = acknowledged;
    }

    /** Purchase token. */
    public String e() {
        return token;
    }

    /** Product ids. */
    public List<String> b() {
        return products;
    }

    /** Purchase state: 1 purchased, 2 pending. */
    public int c() {
        return state;
    }

    /** Purchase time in milliseconds. */
    public long d() {
        return time;
    }

    /** Whether the purchase is acknowledged. */
    public boolean g() {
        return acknowledged;
    }

    void markAcknowledged() {
        acknowledged = true;
    }
}
