package billing;

/**
 * Callbacks of SubscriptionManager to the screen that registered with setCallback.
 */
public interface BillingListener {
    /** The store connection is set up. */
    void onSubscriptionsConnected(boolean connected);

    /** A purchased category waits to be enabled; the stamp is its paid-through date. */
    void onSubscriptionCompleted(String category, long expireTimestamp);

    /** A category was enabled. */
    void onNewCategoryEnabled();

    /** The store's catalogue or a purchase state changed. */
    void onSubscriptionsChanged();
}
