// Stand-in for the store's billing library (not the real one): written from the app's call sites only.
// Product details: product id and subscription offers with their pricing phases.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class e_2 {
    private final String productId;
    private final List<d_2> offers;

    e_2(String productId, List<d_2> offers) {
        this.productId = productId;
        this.offers = Collections.unmodifiableList(offers);
    }

    /** Product id. */
    public String b() {
        return productId;
    }

    /** Subscription offers. */
    public List<d_2> d() {
        return offers;
    }

    /** A subscription offer. */
    public static final class d_2 {
        private final List<String> tags;
        private final String offerToken;
        private final c_2 phases;

        d_2(List<String> tags, String offerToken, c_2 phases) {
            this.tags = Collections.unmodifiableList(tags);
            this.offerToken = offerToken;
            this.phases = phases;
        }

        /** Offer tags. */
        public List<String> a() {
            return tags;
        }

        /** Offer token. */
        public String b() {
            return offerToken;
        }

        /** Pricing phases. */
        public c_2 c() {
            return phases;
        }
    }

    /** The pricing phases of an offer. */
    public static final class c_2 {
        private final List<b_2> list;

        c_2(List<b_2> list) {
            this.list = Collections.unmodifiableList(list);
        }

        /** Pricing phase list. */
        public List<b_2> a() {
            return list;
        }
    }

    /** A pricing phase. */
    public static final class b_2 {
        private final String billingPeriod;
        private final String formattedPrice;
        private final long priceMicros;
        private final String currencyCode;

        b_2(String billingPeriod, String formattedPrice, long priceMicros, String currencyCode) {
            this.billingPeriod = billingPeriod;
            this.formattedPrice = formattedPrice;
            this.priceMicros = priceMicros;
            this.currencyCode = currencyCode;
        }

        /** Billing period, ISO 8601 (e.g. "P1M", "P7D"). */
        public String a() {
            return billingPeriod;
        }

        /** Formatted price (e.g. "$4.99"). */
        public String b() {
            return formattedPrice;
        }

        /** Price in micros; 0 for a free phase. */
        public long c() {
            return priceMicros;
        }

        /** ISO 4217 currency code. */
        public String d() {
            return currencyCode;
        }
    }
}
