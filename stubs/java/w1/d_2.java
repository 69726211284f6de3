// Stand-in for the store's billing library (not the real one): written from the app's call sites only.
// Product details response listener.
package w1;

import com.android.billingclient.api.e_2;
import java.util.List;

@FunctionalInterface
public interface d_2 {
    void a(com.android.billingclient.api.d_2 billingResult, List<e_2> productDetails);
}
