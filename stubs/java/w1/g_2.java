// Stand-in for the store's billing library (not the real one): written from the app's call sites only.
// Query purchases parameters: the product type ("subs").
package w1;

public final class g_2 {
    private final String productType;

    private g_2(String productType) {
        this.productType = productType;
    }

    public static Builder a() {
        return new Builder();
    }

    /** Product type (read by the stand-in client). */
    public String type() {
        return productType;
    }

    public static final class Builder {
        private String productType;

        private Builder() {
        }

        /** Product type. */
        public Builder b(String productType) {
            this.productType = productType;
            return this;
        }

        public g_2 a() {
            return new g_2(productType);
        }
    }
}
