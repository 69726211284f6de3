// Stand-in for the store's billing library (not the real one): written from the app's call sites only.
// Purchases updated listener (answer of a purchase flow); the list may be null.
package w1;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.d_2;
import java.util.List;

@FunctionalInterface
public interface f_2 {
    void a(d_2 billingResult, List<Purchase> purchases);
}
