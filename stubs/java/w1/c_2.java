// Stand-in for the store's billing library (not the real one): written from the app's call sites only.
// Connection state listener: a(result) when setup finishes, b() when the service disconnects.
package w1;

import com.android.billingclient.api.d_2;

public interface c_2 {
    void a(d_2 billingResult);

    void b();
}
