// Stand-in for the store's billing library (not the real one): written from the app's call sites only.
// Acknowledge listener.
package w1;

import com.android.billingclient.api.d_2;

public interface b_2 {
    void a(d_2 billingResult);
}
