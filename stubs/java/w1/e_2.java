// Stand-in for the store's billing library (not the real one): written from the app's call sites only.
// Purchases response listener.
package w1;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.d_2;
import java.util.List;

@FunctionalInterface
public interface e_2 {
    void a(d_2 billingResult, List<Purchase> purchases);
}
