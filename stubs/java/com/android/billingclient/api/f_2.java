// Stand-in for the store's billing library (not the real one): written from the app's call sites only.
// Product details query: the list of products asked for.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class f_2 {
    private final List<b_2> products;

    private f_2(List<b_2> products) {
        this.products = products;
    }

    public static Builder a() {
        return new Builder();
    }

    List<b_2> products() {
        return products;
    }

    public static final class Builder {
        private List<b_2> products = Collections.emptyList();

        private Builder() {
        }

        /** Products to query. */
        public Builder b(List<b_2> products) {
            this.products = new ArrayList<>(products);
            return this;
        }

        public f_2 a() {
            return new f_2(Collections.unmodifiableList(products));
        }
    }

    /** One product in the query. */
    public static final class b_2 {
        private final String productId;

        private b_2(String productId) {
            this.productId = productId;
        }

        public static Builder a() {
            return new Builder();
        }

        String productId() {
            return productId;
        }

        public static final class Builder {
            private String productId;

            private Builder() {
            }

            /** Product id. */
            public Builder b(String productId) {
                this.productId = productId;
                return this;
            }

            /** Product type ("subs"; the stand-in sells subscriptions only). */
            public Builder c(String productType) {
                return this;
            }

            public b_2 a() {
                return new b_2(productId);
            }
        }
    }
}
