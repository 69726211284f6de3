// Stand-in for the store's billing library (not the real one): written from the app's call sites only.
// Query purchases parameters: the product type ("subs"; the stand-in sells subscriptions only).
package w1;

public final class g_2 {
    private g_2() {
    }

    public static Builder a() {
        return new Builder();
    }

    public static final class Builder {
        private Builder() {
        }

        /** Product type. */
        public Builder b(String productType) {
            return this;
        }

        public g_2 a() {
            return new g_2();
        }
    }
}
