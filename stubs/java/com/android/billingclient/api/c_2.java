// Stand-in for the store's billing library (not the real one): written from the app's call sites only.
// Purchase flow parameters: the product details and offer token to buy.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class c_2 {
    private final List<b_2> products;
    private final boolean flag;

    private c_2(List<b_2> products, boolean flag) {
        this.products = products;
        this.flag = flag;
    }

    public static Builder a() {
        return new Builder();
    }

    List<b_2> products() {
        return products;
    }

    public static final class Builder {
        private List<b_2> products = Collections.emptyList();
        private boolean flag;

        private Builder() {
        }

        /** Products in the flow. */
        public Builder c(List<b_2> products) {
            this.products = new ArrayList<>(products);
            return this;
        }

        /** A boolean flow option; the stand-in only keeps it. */
        public Builder b(boolean flag) {
            this.flag = flag;
            return this;
        }

        public c_2 a() {
            return new c_2(Collections.unmodifiableList(products), flag);
        }
    }

    /** One product in the flow: its details and the chosen offer token. */
    public static final class b_2 {
        private final e_2 productDetails;
        private final String offerToken;

        private b_2(e_2 productDetails, String offerToken) {
            this.productDetails = productDetails;
            this.offerToken = offerToken;
        }

        public static Builder a() {
            return new Builder();
        }

        e_2 productDetails() {
            return productDetails;
        }

        String offerToken() {
            return offerToken;
        }

        public static final class Builder {
            private e_2 productDetails;
            private String offerToken;

            private Builder() {
            }

            /** Product details. */
            public Builder c(e_2 productDetails) {
                this.productDetails = productDetails;
                return this;
            }

            /** Offer token. */
            public Builder b(String offerToken) {
                this.offerToken = offerToken;
                return this;
            }

            public b_2 a() {
                return new b_2(productDetails, offerToken);
            }
        }
    }
}
