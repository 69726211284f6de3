// Stand-in for the store's billing library (not the real one): written from the app's call sites only.
// Purchase flow parameters: the product details and offer token to buy. The stand-in's flow ends
// as cancelled whatever is asked, so it keeps none of them.
package com.android.billingclient.api;

import java.util.List;

public final class c_2 {
    private c_2() {
    }

    public static Builder a() {
        return new Builder();
    }

    public static final class Builder {
        private Builder() {
        }

        /** Products in the flow. */
        public Builder c(List<b_2> products) {
            return this;
        }

        /** A boolean flow option. */
        public Builder b(boolean flag) {
            return this;
        }

        public c_2 a() {
            return new c_2();
        }
    }

    /** One product in the flow: its details and the chosen offer token. */
    public static final class b_2 {
        private b_2() {
        }

        public static Builder a() {
            return new Builder();
        }

        public static final class Builder {
            private Builder() {
            }

            /** Product details. */
            public Builder c(e_2 productDetails) {
                return this;
            }

            /** Offer token. */
            public Builder b(String offerToken) {
                return this;
            }

            public b_2 a() {
                return new b_2();
            }
        }
    }
}
