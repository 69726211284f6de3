// Stand-in for the store's billing library (not the real one): written from the app's call sites only.
// The billing client. It holds its own catalogue of six subscription products and answers unpaid:
// no purchases, and every purchase flow ends as cancelled (code 1, null list). Only a test's own
// call to the static hooks below may add a purchase or change the next answer. Answers are posted
// to the main Looper, like a store service replying later on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class a_2 {

    // ---- catalogue held by the stand-in ----

    private static final Map<String, e_2> CATALOGUE = new LinkedHashMap<>();

    static {
        addProduct("no_ads", "$0.99", 990_000L, false);
        addProduct("english_soccer", "$1.99", 1_990_000L, false);
        addProduct("spanish_soccer", "$1.99", 1_990_000L, false);
        addProduct("mexican_soccer", "$1.99", 1_990_000L, false);
        addProduct("usa_soccer", "$1.99", 1_990_000L, false);
        addProduct("super_fan", "$4.99", 4_990_000L, true);
    }

    private static void addProduct(String id, String price, long micros, boolean freeTrial) {
        e_2.b_2 monthly = new e_2.b_2("P1M", price, micros, "USD");
        List<e_2.d_2> offers = new ArrayList<>();
        offers.add(new e_2.d_2(Collections.singletonList("monthly"), id + "-regular-offer-token",
                new e_2.c_2(Collections.singletonList(monthly))));
        if (freeTrial) {
            e_2.b_2 trial = new e_2.b_2("P7D", "Free", 0L, "USD");
            offers.add(new e_2.d_2(Arrays.asList("free-trial", "monthly"), id + "-free-trial-offer-token",
                    new e_2.c_2(Arrays.asList(trial, monthly))));
        }
        CATALOGUE.put(id, new e_2(id, offers));
    }

    // ---- state shared by all clients; changed only through the test hooks ----

    private static final Object LOCK = new Object();
    private static final List<Purchase> PURCHASES = new ArrayList<>();
    private static Integer nextResponse = null;
    private static int tokenCounter = 0;

    /**
     * Test hook: adds a purchase that later purchase queries report.
     * state: 1 purchased, 2 pending. Returns the generated purchase token.
     */
    public static String addPurchase(String product, int state, long timeMillis, boolean acknowledged) {
        synchronized (LOCK) {
            String token = "stub-token-" + (++tokenCounter) + "-" + product;
            PURCHASES.add(new Purchase(token, new ArrayList<>(Collections.singletonList(product)),
                    state, timeMillis, acknowledged));
            return token;
        }
    }

    /** Test hook: the purchases held now (a copy; g() shows whether each was acknowledged). */
    public static List<Purchase> getPurchases() {
        synchronized (LOCK) {
            return new ArrayList<>(PURCHASES);
        }
    }

    /**
     * Test hook: the response code of the next answer from a product details query (g), a
     * purchases query (h) or a purchase flow's update (e), whichever comes first; used once.
     * A query answered with a non-zero code gets an empty list. A flow update answered with 0
     * carries the current purchases; with any other code the list is null.
     */
    public static void setNextResponse(int code) {
        synchronized (LOCK) {
            nextResponse = code;
        }
    }

    /** Test hook: clears purchases and any pending response codes. */
    public static void reset() {
        synchronized (LOCK) {
            PURCHASES.clear();
            nextResponse = null;
        }
    }

    private static int takeNextResponse(int defaultCode) {
        synchronized (LOCK) {
            int code = nextResponse != null ? nextResponse : defaultCode;
            nextResponse = null;
            return code;
        }
    }

    // ---- client ----

    private final w1.f_2 purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile int connectionState = 0;

    private a_2(w1.f_2 purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /** Client builder. */
    public static Builder f(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private w1.f_2 listener;

        private Builder() {
        }

        /** Purchases updated listener. */
        public Builder c(w1.f_2 purchasesUpdatedListener) {
            this.listener = purchasesUpdatedListener;
            return this;
        }

        /** Enable pending purchases. */
        public Builder b() {
            return this;
        }

        public a_2 a() {
            return new a_2(listener);
        }
    }

    /** Connection state: 0 disconnected, 1 connecting, 2 connected, 3 closed. */
    public int c() {
        return connectionState;
    }

    /** Start connection; reports code 0 to the listener once connected. */
    public void i(w1.c_2 stateListener) {
        connectionState = 1;
        mainHandler.post(() -> {
            if (connectionState == 1) {
                connectionState = 2;
                stateListener.a(new d_2(0));
            }
        });
    }

    /** End connection. */
    public void b() {
        connectionState = 3;
    }

    /** Feature support: 0 for "subscriptions" and "fff", otherwise -2 (not supported). */
    public d_2 d(String feature) {
        return new d_2("subscriptions".equals(feature) || "fff".equals(feature) ? 0 : -2);
    }

    /** Launch the purchase flow: returns 0, then the store answers cancelled (code 1, null list). */
    public d_2 e(Activity activity, c_2 flowParams) {
        mainHandler.post(() -> {
            int code = takeNextResponse(1);
            List<Purchase> list = code == 0 ? getPurchases() : null;
            if (purchasesUpdatedListener != null) {
                purchasesUpdatedListener.a(new d_2(code), list);
            }
        });
        return new d_2(0);
    }

    /** Query product details: answers the requested products that are in the catalogue. */
    public void g(f_2 productQuery, w1.d_2 listener) {
        mainHandler.post(() -> {
            int code = takeNextResponse(0);
            List<e_2> found = new ArrayList<>();
            if (code == 0 && productQuery != null) {
                for (f_2.b_2 product : productQuery.products()) {
                    e_2 details = CATALOGUE.get(product.productId());
                    if (details != null && !found.contains(details)) {
                        found.add(details);
                    }
                }
            }
            listener.a(new d_2(code), found);
        });
    }

    /** Query purchases: answers the purchases held (none unless a test added some). */
    public void h(w1.g_2 params, w1.e_2 listener) {
        mainHandler.post(() -> {
            int code = takeNextResponse(0);
            List<Purchase> list = code == 0 ? getPurchases() : new ArrayList<>();
            listener.a(new d_2(code), list);
        });
    }

    /** Acknowledge: marks the purchase with this token acknowledged and answers code 0. */
    public void a(w1.a_2 ackParams, w1.b_2 listener) {
        synchronized (LOCK) {
            for (Purchase purchase : PURCHASES) {
                if (purchase.e().equals(ackParams.token())) {
                    purchase.markAcknowledged();
                }
            }
        }
        mainHandler.post(() -> listener.a(new d_2(0)));
    }
}
