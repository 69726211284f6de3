/*
 * Keeps the app's subscription entitlements in step with the Google Play billing library and
 * stores them in the default SharedPreferences. attachActivity or connectBillingClient builds the
 * client. Once it connects, loadSubscriptionsInfo caches product details and offer prices, while
 * checkExistingSubs and purchase updates pass each purchase to processPurchase, which queues
 * "product,stamp," items in the subsToEnable preference. enablePendingSubscriptions then hands
 * each queued item to the callback or to enableCategory, which stores the league's stamp and adds
 * its data to the match database on a background thread. The lookup methods such as
 * isLeagueSubscriptionCurrent and countActiveLeagues read only those stored preferences.
 */
package com.calridor.futbolLigaPremier;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.c_2;
import com.android.billingclient.api.d_2;
import com.android.billingclient.api.e_2;

import billing.BillingListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import w1.g_2;

/**
 * An instance holds the billing client and some in-memory status fields. Lasting state lives in
 * preference keys: leagueSubscription_<code>, subsToEnable, subscriptionsNotAck,
 * subscriptionOptions, subscriptionsPending and SupportedLeagues. Separate instances therefore see
 * the same entitlements.
 */
public class SubscriptionManager {

    public final String superFanCode = "0";
    /**
     * League code under which the super_fan stamp and ad-supported flag are stored; lookups called
     * with useDefault fall back to it, so a current super fan stamp counts for every league.
     */
    public final String defaultLeagueCode = "99";

    /**
     * Product ids requested in loadSubscriptionsInfo and matched in processPurchase and
     * enableCategory; the league codes they map to are no_ads 0, english 1, mexican 2, spanish 3,
     * usa 4 and super_fan 99.
     */
    public final String noAdsSku = "no_ads";
    public final String englishSoccerSku = "english_soccer";
    public final String spanishSoccerSku = "spanish_soccer";
    public final String mexicanSoccerSku = "mexican_soccer";
    public final String usaSoccerSku = "usa_soccer";
    public final String superFanSku = "super_fan";

    public final int invalidIndex = -1;
    public final int superFanIndex = 0;
    public final int noAdsIndex = 1;
    public final int adIndex = 1;
    public final int enabledIndex = 2;

    /**
     * Per-product status: 0 until a purchase query runs, set to 2 for all products when
     * onQueryPurchasesResult starts, and set to 1 by processPurchase for each product found
     * purchased; products still at 2 afterwards get their stored stamp reset to 0.
     */
    private int noAdsStatus = 0;
    private int englishStatus = 0;
    private int spanishStatus = 0;
    private int mexicanStatus = 0;
    private int usaStatus = 0;
    private int superFanStatus = 0;
    /**
     * Count of enablements started but not finished; raised in enablePendingSubscriptions and
     * lowered by dismissDialog or by the failure paths, exposed through getPendingCount.
     */
    private int pendingEnables = 0;

    /**
     * Built lazily by initBillingClient and set back to null by releaseBillingClient; calls made
     * while it is null throw and are caught and logged by the calling method.
     */
    private com.android.billingclient.api.a_2 billingClient = null;
    /**
     * Only set by the Activity constructor or the first attachActivity; the Context constructor
     * leaves it null, so the UI paths that need it are reached only after attachActivity.
     */
    private Activity activity = null;
    private Context context = null;
    /**
     * Set to true by the connection listener on result 0 and to false by its other callback; read
     * only through isConnected.
     */
    private boolean connected = false;
    /**
     * Reset to true at the start of each purchase query; processPurchase sets it to false when it
     * sends a purchase token with ackListener, which stops the query from clearing the whole
     * not-acknowledged list.
     */
    private boolean hasChanges;
    /**
     * Optional listener; when set, it receives connection, option-change, enablement and
     * completed-subscription events instead of this class enabling categories itself.
     */
    private BillingListener callback = null;
    /**
     * Product details keyed by product id, filled by onSkuDetailsResult; launchSubsBilling reads
     * from it and shows the store-not-ready message when an entry is missing.
     */
    private final Map<String, e_2> skuDetailsMap = new HashMap<>();
    /**
     * Only logs a success; the token stays in subscriptionsNotAck until a later purchase query
     * removes it, so needToCheckSubscriptions keeps asking for a check until then.
     */
    private final w1.b_2 ackListener = new w1.b_2() {
        @Override
        public void a(d_2 billingResult) {
            try {
                if (billingResult.a() == 0) {
                    Log.i("subsAck","Subscription was acknowoledge successfully");
                }
            } catch (Exception e) {Log.e("ackPurchase",e.toString());}
        }
    };
    /**
     * Passed to the client builder in initBillingClient, so every purchase update reaches
     * onPurchasesUpdated.
     */
    private final w1.f_2 purchaseListener =
            (result, list) -> onPurchasesUpdated(result, list);

    /**
     * The activity doubles as the context, so billing flows and UI overlays can run at once.
     */
    SubscriptionManager(Activity callerActivity) {
        activity = callerActivity;
        context = callerActivity;
    }
    /**
     * Context-only instances can query and store state, but enablePendingSubscriptions drops
     * queued items unless a callback is set.
     */
    SubscriptionManager(Context callerContext) {
        context = callerContext;
    }

    /* private methods */
    private String processPurchase(Purchase purchase) {
        // Builds the items this purchase adds to subsToEnable: "product,stamp," for each product
        // that needs enabling, and "pending," markers. Callers concatenate the results and check
        // them for "pending". Status fields and several preferences are updated along the way.
        StringBuilder pendingPurchaseTokenBldr = new StringBuilder();
        try {
            String purchaseToken = purchase.e();
            List<String> products = purchase.b();
            int purchaseState = purchase.c();
            Calendar today = Calendar.getInstance();

            // Only state 1 queues products for enabling; state 2 marks options pending once, and
            // any other state just emits a pending marker.
            switch (purchaseState) {
                case 1:  // purchased

                    // When purchase.g() is true, the token is removed from subscriptionsNotAck.
                    // Otherwise it is recorded there before being sent with ackListener, so a
                    // failed send is retried by a later check.
                    if (purchase.g()) {
                        updateSubsNotAcked(purchaseToken,false);
                    } else {
                        hasChanges = false;
                        updateSubsNotAcked(purchaseToken,true);
                        w1.a_2 acknowledgePurchaseParams = w1.a_2.b()
                                .b(purchaseToken)
                                .a();
                        billingClient.a(acknowledgePurchaseParams, ackListener);
                    }

                    // Moves the purchase day into the current month and year; if that day is more
                    // than three days in the past, it moves a month on. Example: bought on day 10
                    // and checked on day 20 gives day 10 of this month, which is before day 17, so
                    // the stamp becomes day 10 of next month.
                    Calendar purchasedOn = Calendar.getInstance();
                    purchasedOn.setTimeInMillis(purchase.d());
                    purchasedOn.set(Calendar.YEAR, today.get(Calendar.YEAR));
                    purchasedOn.add(Calendar.MONTH, today.get(Calendar.MONTH) - purchasedOn.get(Calendar.MONTH));
                    today.add(Calendar.DATE, -3);
                    if (purchasedOn.before(today)) {  // move on to the next period
                        purchasedOn.add(Calendar.MONTH, 1);
                    }

                    // A purchase may hold several products; each is handled on its own and one
                    // failure only skips that product.
                    for (String product : products) {
                        try {
                            String purchasedLeague = "";

                            switch (product) {
                                case noAdsSku:
                                    purchasedLeague = "0";
                                    noAdsStatus = 1;
                                    break;
                                case superFanSku:
                                    purchasedLeague = defaultLeagueCode;
                                    superFanStatus = 1;
                                    break;
                                case englishSoccerSku:
                                    purchasedLeague = "1";
                                    englishStatus = 1;
                                    break;
                                case spanishSoccerSku:
                                    purchasedLeague = "3";
                                    spanishStatus = 1;
                                    break;
                                case mexicanSoccerSku:
                                    purchasedLeague = "2";
                                    mexicanStatus = 1;
                                    break;
                                case usaSoccerSku:
                                    purchasedLeague = "4";
                                    usaStatus = 1;
                                    break;
                            }
                            // The product is queued only when no stamp is stored yet, or the
                            // stored stamp is earlier than the new one, so repeated checks don't
                            // re-enable a product already enabled for this period.
                            Calendar alreadyPurchased = getLeagueSubscription(purchasedLeague, false);
                            if (alreadyPurchased == null || alreadyPurchased.before(purchasedOn)) {
                                //remember this product and its date so it can be enabled
                                pendingPurchaseTokenBldr.append(product).append(",");
                                pendingPurchaseTokenBldr.append(purchasedOn.getTimeInMillis()).append(",");
                            }
                            // After a completed purchase the free-trial token and the pending flag
                            // are cleared, so the next launchSubsBilling for this product uses the
                            // regular offer token and the card no longer reads pending.
                            removeFreeTrialToken(product);
                        } catch (Exception e) {}
                    }
                    break;
                // The nested option object is changed in place, so saving the outer object keeps
                // the flag; products without an options entry throw, get no flag and emit no
                // marker.
                case 2:  // pending
                    JSONObject options = getSubscriptionOptions();
                    for (String product : products) {
                        try {
                            JSONObject subscriptionOptions = options.getJSONObject(product);
                            // The marker is emitted only on the first pending report for a
                            // product, so onPurchasesUpdated shows the pending toast once rather
                            // than on every update.
                            if (!subscriptionOptions.has("pending") || !subscriptionOptions.getBoolean("pending")) {
                                //first purchase attempted
                                subscriptionOptions.put("pending", true);
                                pendingPurchaseTokenBldr.append("pending,");
                            }
                        } catch (Exception e) {}
                    }
                    saveSubscriptionOptions(options);
                    break;
                default:
                    pendingPurchaseTokenBldr.append("pending,");
                    break;
            }
        } catch (Exception e) {
            Log.e("handlePurchase",e.toString());
        }
        return pendingPurchaseTokenBldr.toString();
    }
    /**
     * Builds the client only once, registering purchaseListener and calling the builder's b();
     * needs a non-null context, which is why attachActivity sets one first.
     */
    private void initBillingClient() {
        try {
            if (billingClient == null) {
                billingClient = com.android.billingclient.api.a_2.f(context)
                        .c(purchaseListener)
                        .b()
                        .a();
            }
        } catch (Exception e) {
            Log.e("init",e.toString());
        }
    }
    /**
     * Due when no check is stored, when the stored check lies in the future, or when more than a
     * day has passed. Example: a check 25 hours ago is due, one 23 hours ago is not; any exception
     * also returns true.
     */
    private boolean isDailyCheckDue() {
        try {
            SharedPreferences subsSettings = PreferenceManager.getDefaultSharedPreferences(context);
            long subsCheckStamp = subsSettings.getLong("subsCheckTimestamp",0L);
            if (subsCheckStamp == 0) {
                return true;  //never checked before
            } else {
                Calendar today = Calendar.getInstance();
                Calendar previousSubsCheck = Calendar.getInstance();
                previousSubsCheck.setTimeInMillis(subsCheckStamp);
                if (previousSubsCheck.after(today)) {
                    return true;  //stored check lies in the future
                } else {
                    previousSubsCheck.add(Calendar.DATE,1);
                    return previousSubsCheck.before(today);
                }
            }
        } catch (Exception e) {
            Log.e("isADaySinceLastSubsChck",e.toString());
        }
        return true;
    }
    /**
     * Reads the flag written by savePendingState; it stays true until a full purchase query finds
     * no pending purchase.
     */
    private boolean hasPendingPurchases() {
        try {
            SharedPreferences subsSettings = PreferenceManager.getDefaultSharedPreferences(context);
            return subsSettings.getBoolean("subscriptionsPending",false);
        } catch (Exception e) {
            Log.e("subscriptionsPending",e.toString());
        }
        return false;
    }
    /**
     * Handles the full purchase list, so products that are missing from it are treated as lapsed.
     * Nothing below the status reset runs unless the result code is 0, so a failed query doesn't
     * clear any stamps.
     */
    private void onQueryPurchasesResult(d_2 billingResult, List list) {
        /* every status starts as lapsed; purchases found below mark them as active */
        hasChanges = true;
        noAdsStatus = 2;
        englishStatus = 2;
        spanishStatus = 2;
        mexicanStatus = 2;
        usaStatus = 2;
        superFanStatus = 2;
        try {
            if (billingResult.a() == 0) {
                String pendingPurchases = "";
                Iterator purchases = list.iterator();
                while (purchases.hasNext()) {
                    pendingPurchases += processPurchase((Purchase) purchases.next());
                }

                // Write order matters: subsToEnable must hold the new items before
                // enablePendingSubscriptions reads it, and the check timestamp is saved so
                // isDailyCheckDue waits another day.
                savePendingState(pendingPurchases.contains("pending"));
                saveSubsToEnable(pendingPurchases,false);
                saveSubsCheckTimestamp();
                enablePendingSubscriptions();
                // Clears the whole not-acknowledged list only when no purchase in this pass was
                // just sent for acknowledgement.
                if (hasChanges) {
                    updateSubsNotAcked("ALL",false);
                }

                // A stamp of 0 makes getLeagueSubscription return null, so the league stops
                // counting as subscribed. The free league is skipped because freeLeagueId holds
                // the league id, 1000 above the code; freeLeagueId 1001, for example, protects
                // code "1".
                if (noAdsStatus == 2) {
                    setLeagueSubscription("0",0L);
                }
                if (englishStatus == 2 && AppUtils.freeLeagueId != 1001) {
                    setLeagueSubscription("1",0L);
                }
                if (spanishStatus == 2 && AppUtils.freeLeagueId != 1003) {
                    setLeagueSubscription("3",0L);
                }
                if (mexicanStatus == 2 && AppUtils.freeLeagueId != 1002) {
                    setLeagueSubscription("2",0L);
                }
                if (usaStatus == 2 && AppUtils.freeLeagueId != 1004) {
                    setLeagueSubscription("4",0L);
                }
                if (superFanStatus == 2) {
                    setLeagueSubscription(defaultLeagueCode,0L);
                }
            }
        } catch (Exception e) {
            Log.e("queryPurchaseAsync",e.toString());
        }
    }
    /**
     * Sets the current league back to 0 and opens the home screen on the default division; it
     * needs a non-null activity.
     */
    private void onBackToDefaultLeagueClicked(View vwClicked) {
        AppUtils.setCurrentLeague(context,0);
        AppUtils.startActivityWithAnimation(activity, HomeActivity.class,R.anim.move_in_from_right,R.anim.move_out_to_left,AppUtils.defaultDivision);
    }
    /**
     * Opens the subscriptions screen with -1 as the last argument to the helper.
     */
    private void onGotoSubscriptionsClicked(View vwClicked) {
        AppUtils.startActivityWithAnimation(activity,SubscriptionsActivity.class,R.anim.move_in_from_right,R.anim.move_out_to_left,-1);
    }
    /**
     * Runs once per finished enablement: it lowers pendingEnables, then tells the callback so it
     * can refresh. The decrement happens even when the dialog is already gone.
     */
    private void dismissDialog(ProgressDialog active) {
        try {
            pendingEnables--;
            if (active != null) {
                active.dismiss();
            }
            if (callback != null) {
                callback.onNewCategoryEnabled();
            }
        } catch (Exception e) {}
    }
    /**
     * new Handler() binds to the calling thread's looper; here that is the handler thread of
     * enableCategory, so the dialog is dismissed on that thread two seconds later.
     */
    private void dismissDialogDelayed(ProgressDialog active) {
        new Handler().postDelayed(() -> {
            dismissDialog(active);
        }, 2000);
    }
    /**
     * Wrapper used from runOnUiThread so that enableCategory, which creates Handlers, runs on a
     * looper thread.
     */
    private void enableSavedCategory(String subscriptionName, long purchasedStamp) {
        enableCategory(subscriptionName,purchasedStamp);
    }
    /**
     * Caches product details and rewrites each product's stored offer data (tokens, trial days,
     * price, currency). onSubscriptionsChanged fires once if any stored value changed or trial
     * availability flipped. A non-zero result code leaves everything untouched.
     */
    private void onSkuDetailsResult(d_2 billingResult, List skuDetailsList) {
        if (billingResult.a() == 0) {
            // Matches a count followed by one unit character in the phase's period text, such as
            // "1W" or "3D".
            Pattern parsedSubsPeriod = Pattern.compile("(\\d+)(.)");
            JSONObject subscriptionOptions = getSubscriptionOptions();
            boolean sendCallback = false;
            Iterator subsOptions = skuDetailsList.iterator();
            while (subsOptions.hasNext()) {
                try {
                    e_2 subscription = (e_2) subsOptions.next();
                    String subsCategory = subscription.b();
                    JSONObject category = null;
                    boolean hadTrialToken;

                    skuDetailsMap.put(subsCategory, subscription);
                    if (subscriptionOptions.has(subsCategory)) {
                        category = subscriptionOptions.getJSONObject(subsCategory);
                        // Records whether a trial token existed before, then blanks it; if no
                        // free-trial offer is returned now, launchSubsBilling falls back to the
                        // regular token.
                        hadTrialToken = !category.getString("free-trial-token").isEmpty();
                    } else {
                        category = new JSONObject();
                        hadTrialToken = false;
                    }
                    category.put("free-trial-token", "");

                    List<e_2.d_2> subscriptionOffers = subscription.d();
                    boolean trialEnabled = false;
                    if (subscriptionOffers != null) {
                        Iterator offers = subscriptionOffers.iterator();
                        while (offers.hasNext()) {
                            e_2.d_2 subscriptionOffer = (e_2.d_2) offers.next();
                            List<e_2.b_2> pricePhases = subscriptionOffer.c().a();
                            String optionType;
                            // Offers are sorted by whether the text of a() contains "free-trial";
                            // all others count as regular, and the last offer of each kind wins.
                            if (subscriptionOffer.a().toString().contains("free-trial")) {
                                optionType = "free-trial-";
                            } else {
                                optionType = "regular-";
                            }
                            category.put(optionType+"token", subscriptionOffer.b());  //replaces previous value each iteration
                            Iterator pricePhaseIterator = pricePhases.iterator();
                            while (pricePhaseIterator.hasNext()) {
                                e_2.b_2 priceType = (e_2.b_2)pricePhaseIterator.next();
                                // A price phase with amount 0 is treated as the free phase; the
                                // paid phase after it gives the offer's price.
                                if (priceType.c() == 0) {  //free price phase: sum up its period in days
                                    int periodInDays = 0;
                                    Matcher parsedDuration = parsedSubsPeriod.matcher(priceType.a());
                                    try {
                                        // Sums all count-unit pairs, so "1W3D" gives 7 + 3 = 10
                                        // days; units other than W and D add nothing, and a parse
                                        // error sets the total to 0.
                                        while (parsedDuration.find()) {  //parse period duration, e.g. 1W or 3D
                                            String period = parsedDuration.group(1), unit = parsedDuration.group(2);
                                            if (period != null && unit != null) {
                                                switch (unit) {
                                                    case "W":  //1W, 2W, etc
                                                        periodInDays += (Integer.parseInt(period) * 7);
                                                        break;
                                                    case "D":  //1D, 2D, etc
                                                        periodInDays += (Integer.parseInt(period));
                                                        break;
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        Log.e("period parse failed",e.toString());
                                        periodInDays = 0;
                                    }
                                    // A missing stored value, a changed day count or an unreadable
                                    // stored value all count as a change.
                                    if (!sendCallback) {
                                        try {
                                            sendCallback = !category.has(optionType+"days") || (periodInDays != category.getInt(optionType+"days"));
                                        } catch (Exception e) {
                                            sendCallback = true;
                                        }
                                    }
                                    // The trial counts as enabled only when the last free phase
                                    // read has at least one day.
                                    trialEnabled = periodInDays > 0;
                                    category.put(optionType+"days", periodInDays);
                                } else {
                                    // Strips a trailing ".00" from the formatted price before
                                    // comparing and storing, so "$4.00" is stored as "$4".
                                    String amount = priceType.b().replaceFirst(".00$","");
                                    if (!sendCallback) {
                                        try {
                                            sendCallback = !amount.equalsIgnoreCase(category.getString(optionType + "price"));
                                        } catch (Exception e) {
                                            sendCallback = true;
                                        }
                                    }
                                    category.put(optionType+"price", amount);
                                    String priceCurrency = priceType.d();  //fixing currency native name
                                    // MXN is shown as "Pesos"; other currency codes are stored as
                                    // returned.
                                    if (priceCurrency.equalsIgnoreCase("MXN")) {
                                        priceCurrency = "Pesos";
                                    }
                                    category.put("currency", priceCurrency);  //replaces previous value each iteration
                                }
                            }
                        }
                    }
                    subscriptionOptions.put(subsCategory,category);

                    // Also reports a change when a product gained or lost its free trial since the
                    // last load.
                    if (!sendCallback) {
                        sendCallback = hadTrialToken != trialEnabled;
                    }
                } catch (Exception e) {
                    Log.e("productLoopFailed", e.toString());
                }
            }
            saveSubscriptionOptions(subscriptionOptions);
            // Options are always saved, but the callback only fires when something differed from
            // the stored copy.
            if (sendCallback && (callback != null)) {
                callback.onSubscriptionsChanged();
            }
        }
    }
    /**
     * Called two seconds after the progress dialog opens, when no product details are cached for
     * the product.
     */
    private void showStoreNotReady(ProgressDialog active) {
        active.dismiss();
        Toast storeNotReady = Toast.makeText(context,context.getString(R.string.storeNotReady),Toast.LENGTH_LONG);
        storeNotReady.setGravity(Gravity.CENTER,0,0);
        storeNotReady.show();
    }
    /**
     * Receives every purchase update registered through purchaseListener. Result codes 0 and 7 run
     * the purchases through the same queueing as a full query; every other code only shows a
     * message, and -1 also starts a reconnect.
     */
    private void onPurchasesUpdated(d_2 billingResult, List list) {
        try {
            Toast dialog = null;

            switch (billingResult.a()) {
                case 0:    // OK
                case 7: {  // item already owned
                    String pendingPurchases = "";

                    // A null list under code 0 or 7 falls back to a full purchase query, which
                    // handles queueing and enabling by itself.
                    if (list != null) {
                        Iterator purchases = list.iterator();
                        while (purchases.hasNext()) {
                            pendingPurchases += processPurchase((Purchase) purchases.next());
                        }
                    } else {
                        checkExistingSubs();
                        return;
                    }

                    // Sets the pending flag true here; only onQueryPurchasesResult sets it false
                    // again, so needToCheckSubscriptions keeps returning true until a full query
                    // finds nothing pending.
                    if (pendingPurchases.contains("pending")) {
                        savePendingState(true);
                        dialog = Toast.makeText(context, context.getString(R.string.transactionIsPending), Toast.LENGTH_LONG);
                        dialog.setGravity(Gravity.CENTER, 0, 0);
                        dialog.show();
                        if (callback != null) {
                            callback.onSubscriptionsChanged();
                        }
                    }
                    // Merging strips the pending markers and keeps items already queued, so
                    // enablePendingSubscriptions sees both old and new work.
                    saveSubsToEnable(pendingPurchases,false);
                    enablePendingSubscriptions();
                    return;
                }

                case -3:   // service timeout
                case 2: {  // service unavailable
                    dialog = Toast.makeText(context,context.getString(R.string.noNetworkOrTimeout),Toast.LENGTH_LONG);
                    break;
                }

                // Starts a reconnect and tells the user; the purchase itself isn't retried.
                case -1:   // service disconnected
                    connectBillingClient();
                    dialog = Toast.makeText(context,context.getString(R.string.noNetworkOrTimeout),Toast.LENGTH_LONG);
                    break;

                case 1:    // user canceled
                    dialog = Toast.makeText(context,context.getString(R.string.transactionCancelled),Toast.LENGTH_LONG);
                    break;

                default:
                    dialog = Toast.makeText(context,context.getString(R.string.problemOccurred),Toast.LENGTH_LONG);
                    break;
            }

            if (dialog != null) {
                dialog.setGravity(Gravity.CENTER,0,0);
                dialog.show();
            }
        } catch (Exception e) {
            Log.e("PurchasesUpdatedListenr",e.toString());
        }
    }
    /**
     * Blanks the trial token and drops the pending flag for one product; a product with no stored
     * options throws and is only logged.
     */
    private void removeFreeTrialToken(String subscription) {
        try {
            JSONObject subscriptionOptions = getSubscriptionOptions();
            JSONObject category = subscriptionOptions.getJSONObject(subscription);
            category.put("free-trial-token","");
            category.remove("pending");
            saveSubscriptionOptions(subscriptionOptions);
        } catch (Exception e) {Log.e("removeFreeTrial",e.toString());}
    }
    /**
     * Stamps the current time; isDailyCheckDue measures its one-day gap from this value.
     */
    private void saveSubsCheckTimestamp() {
        try {
            SharedPreferences subsSettings = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = subsSettings.edit();
            editor.putLong("subsCheckTimestamp",Calendar.getInstance().getTimeInMillis());
            editor.apply();
        } catch (Exception e) {
            Log.e("setSubsCheckTimestamp",e.toString());
        }
    }
    /**
     * Format is "product,stamp," pairs. Merging appends the new text without its "pending,"
     * markers: "english_soccer,T," plus "pending,usa_soccer,S," gives
     * "english_soccer,T,usa_soccer,S,". Overwrite replaces the whole value, which enableCategory
     * uses to remove a finished item.
     */
    private void saveSubsToEnable(String subscriptions, boolean overwrite) {
        try {
            SharedPreferences subsSettings = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = subsSettings.edit();
            if (overwrite) {
                editor.putString("subsToEnable", subscriptions);
            } else {
                String mergeExistingSubs = subsSettings.getString("subsToEnable","");
                mergeExistingSubs += subscriptions.replace("pending,","");
                editor.putString("subsToEnable", mergeExistingSubs);
            }
            editor.apply();
        } catch (Exception e) {
            Log.e("subscriptionsToEnabled",e.toString());
        }
    }
    /**
     * Keeps a comma-terminated token list. Adding skips a token already contained in it, "ALL" in
     * any case empties the list, and any other removal deletes the "token," text.
     */
    private void updateSubsNotAcked(String token, boolean add) {
        try {
            String newSubTokens = "";
            SharedPreferences subscriptionSettings = PreferenceManager.getDefaultSharedPreferences(context);
            String existingSubs = subscriptionSettings.getString("subscriptionsNotAck", "");
            if (add) {
                if (!existingSubs.contains(token)) {
                    newSubTokens = existingSubs + token + ",";
                } else {
                    newSubTokens = existingSubs;  //already waiting for acknowledgement
                }
            } else {
                if (token.equalsIgnoreCase("ALL")) {
                    newSubTokens = "";
                } else {
                    newSubTokens = existingSubs.replace(token+",","");
                }
            }
            SharedPreferences.Editor editor = subscriptionSettings.edit();
            editor.putString("subscriptionsNotAck",newSubTokens);
            editor.apply();
        } catch (Exception e) {
            Log.e("setSubscriptionNotAck",e.toString());
        }
    }
    /**
     * Stores 1 when both feature checks pass and -1 when one reports -2; getSubsSupported reads 0
     * when nothing was stored.
     */
    private void saveSubsSupported(int status) {
        try {
            SharedPreferences subscriptionSettings = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = subscriptionSettings.edit();
            editor.putInt("subscriptionsSupported",status);
            editor.apply();
        } catch (Exception e) {
            Log.e("setLeagueSubscriptnExp",e.toString());
        }
    }
    private void savePendingState(boolean pending) {
        try {
            SharedPreferences subscriptionSettings = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = subscriptionSettings.edit();
            editor.putBoolean("subscriptionsPending", pending);
            editor.apply();
        } catch (Exception e) {
            Log.e("subscriptionsPending",e.toString());
        }
    }
    /**
     * Any non-empty list means an acknowledgement may still be outstanding, which forces a
     * subscription check.
     */
    private boolean hasSubsTokensNotAcked() {
        try {
            SharedPreferences subscriptionSettings = PreferenceManager.getDefaultSharedPreferences(context);
            String tokensNotAck = subscriptionSettings.getString("subscriptionsNotAck", "");
            return (tokensNotAck != null && !tokensNotAck.isEmpty());
        } catch (Exception e) {
            Log.e("getSubsTokensNotAck",e.toString());
        }
        return false;
    }
    /**
     * Returns true and records the current time when no time is stored or more than 75 hours have
     * passed, so each true result starts the next 75-hour wait. Example: a stamp from 74 hours ago
     * returns false and is kept.
     */
    private boolean shouldShowSubsAd() {   //one check every 75 hours
        try {
            SharedPreferences subscriptionSettings = PreferenceManager.getDefaultSharedPreferences(context);
            long launchStamp = subscriptionSettings.getLong("subscriptionAdStamp", 0);
            Calendar today = Calendar.getInstance();
            if (0 == launchStamp) {
                SharedPreferences.Editor editor = subscriptionSettings.edit();
                editor.putLong("subscriptionAdStamp", today.getTimeInMillis());
                editor.apply();
                return true;
            } else {
                Calendar lastCheckStamp = Calendar.getInstance();
                lastCheckStamp.setTimeInMillis(launchStamp);
                lastCheckStamp.add(Calendar.HOUR_OF_DAY, 75);
                if (lastCheckStamp.before(today)) {  //next check is due
                    SharedPreferences.Editor editor = subscriptionSettings.edit();
                    editor.putLong("subscriptionAdStamp",today.getTimeInMillis());
                    editor.apply();
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e("visitedSubscriptions",e.toString());
        }
        return false;
    }
    /**
     * Returns null when no stamp or a stamp of 0 is stored. With addWindow, five days are added,
     * so a stamp that passed three days ago still lies in the future and counts as current.
     */
    private Calendar getLeagueSubscription(String type, boolean addWindow) {
        try {
            SharedPreferences subscriptionSettings = PreferenceManager.getDefaultSharedPreferences(context);
            long subscriptionExpiresStamp = subscriptionSettings.getLong("leagueSubscription_" + type, 0L);
            if (subscriptionExpiresStamp > 0) {
                Calendar subscriptionExpires = Calendar.getInstance();
                subscriptionExpires.setTimeInMillis(subscriptionExpiresStamp);
                if (addWindow) {
                    subscriptionExpires.add(Calendar.DAY_OF_MONTH, 5);  // 5-day grace period
                }
                return subscriptionExpires;
            }
        } catch (Exception e) {
            Log.e("getLeagueSubscriptnExp",e.toString());
        }
        return null;
    }
    /**
     * Returns the queued "product,stamp," string, or an empty string when nothing is queued or the
     * read fails.
     */
    private String getSubsToEnable() {
        try {
            SharedPreferences subscriptionSettings = PreferenceManager.getDefaultSharedPreferences(context);
            return subscriptionSettings.getString("subsToEnable", "");
        } catch (Exception e) {
            Log.e("subscriptionsToEnabled",e.toString());
        }
        return "";
    }

    /* public methods */
    public JSONObject getSubscriptionOptions() {
        // Returns a fresh object each call, built from the stored JSON, or an empty one when
        // nothing is stored or the JSON doesn't parse; changes only last after
        // saveSubscriptionOptions.
        try {
            SharedPreferences subscriptionSettings = PreferenceManager.getDefaultSharedPreferences(context);
            String subscriptionOptions = subscriptionSettings.getString("subscriptionOptions",null);
            if (subscriptionOptions == null) {
                return new JSONObject();
            } else {
                return new JSONObject(subscriptionOptions);
            }
        } catch (Exception e) {
            Log.e("getSubscriptionOptions",e.toString());
        }
        return new JSONObject();
    }
    public void loadSubscriptionsInfo() {
        try {
            // Requests details for all six product ids, each paired with the string "subs"; the
            // answer goes to onSkuDetailsResult, which fills skuDetailsMap.
            List<com.android.billingclient.api.f_2.b_2> subsIds = new ArrayList<>();

            subsIds.add(com.android.billingclient.api.f_2.b_2.a()
                    .b(noAdsSku)
                    .c("subs")
                    .a());
            subsIds.add(com.android.billingclient.api.f_2.b_2.a()
                    .b(englishSoccerSku)
                    .c("subs")
                    .a());
            subsIds.add(com.android.billingclient.api.f_2.b_2.a()
                    .b(spanishSoccerSku)
                    .c("subs")
                    .a());
            subsIds.add(com.android.billingclient.api.f_2.b_2.a()
                    .b(mexicanSoccerSku)
                    .c("subs")
                    .a());
            subsIds.add(com.android.billingclient.api.f_2.b_2.a()
                    .b(usaSoccerSku)
                    .c("subs")
                    .a());
            subsIds.add(com.android.billingclient.api.f_2.b_2.a()
                    .b(superFanSku)
                    .c("subs")
                    .a());

            com.android.billingclient.api.f_2 queryProduDetailsParams = com.android.billingclient.api.f_2.a()
                    .b(subsIds)
                    .a();

            // Needs the billing client to exist; without it the call throws and is only logged,
            // and launchSubsBilling later reports the store as not ready.
            billingClient.g(queryProduDetailsParams, (result, list) -> onSkuDetailsResult(result,list));
        } catch (Exception e) {
            Log.e("getSubscriptionsInfo",e.toString());
        }
    }
    /**
     * A string of one-character league codes; when nothing is stored yet, it defaults to the free
     * league code.
     */
    public String getSupportedLeagues() {
        try {
            SharedPreferences subscriptionSettings = PreferenceManager.getDefaultSharedPreferences(context);
            return subscriptionSettings.getString("SupportedLeagues", AppUtils.freeLeagueCode);
        } catch (Exception e) {
            Log.e("getSupportedLeagues",e.toString());
        }
        return AppUtils.freeLeagueCode;
    }
    /**
     * Walks the supported-league string one character at a time and counts leagues whose stamp, or
     * the super fan stamp, is current within the grace window. With includeDefault, ad-supported
     * leagues count too. Example: "134" with only "3" current gives 1.
     */
    public int countActiveLeagues(boolean includeDefault) {
        try {
            int activeLeagues = 0;
            String supportedLeagues = getSupportedLeagues();
            for (int leagueCharIndex = 0; leagueCharIndex < supportedLeagues.length(); leagueCharIndex += 1) {
                if ((isLeagueSubscriptionCurrent(supportedLeagues.substring(leagueCharIndex,leagueCharIndex+1), true)) ||
                        (includeDefault && isLeagueAdSupported(supportedLeagues.substring(leagueCharIndex, leagueCharIndex+1), true))) {
                    activeLeagues += 1;
                }
            }
            return activeLeagues;
        } catch (Exception e) {
            Log.e("getTotalActiveLeagues",e.toString());
        }
        // On error it returns 1 rather than 0.
        return 1;  //play it safe
    }
    public int getPendingCount() {
        return pendingEnables;
    }
    public boolean isConnected() {
        return connected;
    }
    /**
     * Converts the division's league id to a code by subtracting 1000, so id 1003 checks code "3";
     * id 0 means no league and returns false.
     */
    public boolean isDivisionAdSupported(int division, boolean useDefault) {
        try {
            int leagueCode = AppUtils.getLeagueId(division);
            if (leagueCode == 0) {
                return false;
            } else {
                leagueCode -= 1000;
            }
            return isLeagueAdSupported(Integer.toString(leagueCode),useDefault);
        } catch (Exception e) {
            Log.e("isLeagueAdSupportd(div)",e.toString());
        }
        return false;
    }
    /**
     * Reads the per-league flag and, with useDefault, falls back to the flag stored under the
     * default league code.
     */
    public boolean isLeagueAdSupported(String leagueCode, boolean useDefault) {
        try {
            SharedPreferences subscriptionSettings = PreferenceManager.getDefaultSharedPreferences(context);
            boolean isAdSupportedLeague = subscriptionSettings.getBoolean("adSupportedLeague_" + leagueCode, false);
            if (!isAdSupportedLeague && useDefault) {
                isAdSupportedLeague = subscriptionSettings.getBoolean("adSupportedLeague_" + defaultLeagueCode, false);
            }
            return isAdSupportedLeague;
        } catch (Exception e) {
            Log.e("isLeagueAdSupportd(str)",e.toString());
        }
        return false;
    }
    /**
     * Uses the same id-to-code conversion as isDivisionAdSupported, without its exception
     * handling.
     */
    public boolean isDivisionSubscribed(int division, boolean useDefault) {
        int leagueCode = AppUtils.getLeagueId(division);
        if (leagueCode == 0) {
            return false;
        } else {
            leagueCode -= 1000;
        }
        return isLeagueSubscriptionCurrent(Integer.toString(leagueCode),useDefault);
    }
    /**
     * The free league is always current. Otherwise the league's stamp plus five days must lie
     * after now. With useDefault, the super fan stamp is checked the same way when the league's
     * own stamp fails.
     */
    public boolean isLeagueSubscriptionCurrent(String leagueSubscription, boolean useDefault) {
        try {
            if (leagueSubscription.equalsIgnoreCase(AppUtils.freeLeagueCode)) {  //league does not require subscription
                return true;
            } else {
                Calendar today = Calendar.getInstance();
                Calendar leagueSubscribed = getLeagueSubscription(leagueSubscription,true);
                if (leagueSubscribed != null && leagueSubscribed.after(today)) {
                    return true;
                } else if (useDefault) {
                    leagueSubscribed = getLeagueSubscription(defaultLeagueCode, true);
                    if (leagueSubscribed != null) {
                        return leagueSubscribed.after(today);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("isLeagueSubscrptnCurrnt",e.toString());
        }
        return false;
    }
    /**
     * Starts a purchase for one product id using the cached details and stored offer tokens. A
     * missing cache entry shows a progress dialog that turns into the store-not-ready toast after
     * two seconds; result code 7 starts a purchase query to restore a missed enablement.
     */
    public void launchSubsBilling(String product) {
        try {
            e_2 skuDetails = skuDetailsMap.get(product);
            if (skuDetails == null) {
                ProgressDialog asyncDlg = ProgressDialog.show(context, "", context.getString(R.string.communicatingWithStore), true);
                new Handler().postDelayed(() -> {  // 2-seconds
                    showStoreNotReady(asyncDlg);
                }, 2000);
                return;
            }

            // Throws when loadSubscriptionsInfo never stored options for this product; the catch
            // below then shows the generic problem toast.
            JSONObject subscriptionOptions = getSubscriptionOptions().getJSONObject(product);
            List<c_2.b_2> productDetailsParamsList = new ArrayList<>();
            productDetailsParamsList.add(c_2.b_2.a()
                    .c(skuDetails)
                    .b(subscriptionOptions.getString(subscriptionOptions.getString("free-trial-token").isEmpty() ? "regular-token" : "free-trial-token"))
                    .a());

            c_2 billingFlowParams = c_2.a()
                    .c(productDetailsParamsList)
                    .b(true)
                    .a();
            // The result here only covers starting the flow; the purchase outcome arrives later
            // through onPurchasesUpdated.
            d_2 billingResult = billingClient.e(activity,billingFlowParams);

            Toast dialog = null;

            switch (billingResult.a()) {
                case 0:    // OK
                    break;

                case -3:   // service timeout
                case 2:    // service unavailable
                    dialog = Toast.makeText(context, context.getString(R.string.noNetworkOrTimeout), Toast.LENGTH_LONG);
                    break;

                case 7:    // item already owned
                    checkExistingSubs();  /* just ensure entitlement in case user missed enablement on previous purchase */
                    break;

                case -1:   // service disconnected
                    connectBillingClient();
                    dialog = Toast.makeText(context, context.getString(R.string.noNetworkOrTimeout), Toast.LENGTH_LONG);
                    break;

                case 1:    // user canceled
                    dialog = Toast.makeText(context, context.getString(R.string.transactionCancelled), Toast.LENGTH_LONG);
                    break;

                default:
                    dialog = Toast.makeText(context, context.getString(R.string.problemOccurred), Toast.LENGTH_LONG);
                    break;
            }

            if (dialog != null) {
                dialog.setGravity(Gravity.CENTER, 0, 0);
                dialog.show();
            }
        } catch (Exception e) {
            Toast err = Toast.makeText(context,context.getString(R.string.problemOccurred),Toast.LENGTH_LONG);
            err.setGravity(Gravity.CENTER,0,0);
            err.show();
            Log.e("launchSubsBilling",e.toString());
        }
    }
    /**
     * Adds a code only when the string doesn't already contain it; removing deletes every
     * occurrence. Example: "123" without "2" becomes "13".
     */
    public void manageSupportedLeague(String leagueCode, boolean add) {
        try {
            String supportedLeagues = getSupportedLeagues();
            SharedPreferences subscriptionSettings = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = subscriptionSettings.edit();
            String updatedSupported;
            if (add) {
                if (supportedLeagues.contains(leagueCode)) {
                    return;
                }
                updatedSupported = supportedLeagues + leagueCode;
            } else {
                updatedSupported = supportedLeagues.replace(leagueCode,"");
            }
            editor.putString("SupportedLeagues", updatedSupported);
            editor.apply();
        } catch (Exception e) {
            Log.e("manageSupportedLeague",e.toString());
        }
    }
    /**
     * Writes the per-league ad-supported flag read by isLeagueAdSupported; enableCategory clears
     * it when a subscription is enabled.
     */
    public void markLeagueAdSupported(String leagueCode, boolean markSupported) {
        try {
            SharedPreferences subscriptionSettings = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = subscriptionSettings.edit();
            editor.putBoolean("adSupportedLeague_" + leagueCode, markSupported);
            editor.apply();
        } catch (Exception e) {
            Log.e("markLeagueAdSupported",e.toString());
        }
    }
    /**
     * A check is needed while tokens await acknowledgement or purchases are pending; otherwise at
     * most once a day. Any error returns true.
     */
    public boolean needToCheckSubscriptions() {
        try {
            if (hasSubsTokensNotAcked()) {
                return true;
            } else if (hasPendingPurchases()) {
                return true;
            } else {
                return isDailyCheckDue();  //check subscription status at most once per day
            }
        } catch (Exception e) {
            Log.e("needToCheckSubscriptins",e.toString());
        }
        return true;   //better safe than sorry
    }
    /**
     * Only the first activity is kept, so later calls don't replace an activity given earlier; the
     * client is built in every case.
     */
    public void attachActivity(Activity callerActivity) {
        if (activity == null) {
            activity = callerActivity;
            context = callerActivity;
        }
        initBillingClient();
    }
    /**
     * Stores the stamp in milliseconds; 0 counts as no subscription for getLeagueSubscription.
     */
    public void setLeagueSubscription(String leagueCode, long subscriptnEndStamp) {
        try {
            SharedPreferences subscriptionSettings = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = subscriptionSettings.edit();
            editor.putLong("leagueSubscription_" + leagueCode, subscriptnEndStamp);
            editor.apply();
        } catch (Exception e) {
            Log.e("setLeagueSubscriptnExp",e.toString());
        }
    }
    /**
     * Persists the whole options object, replacing the stored JSON string.
     */
    public void saveSubscriptionOptions(JSONObject options) {
        try {
            SharedPreferences subscriptionSettings = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = subscriptionSettings.edit();
            editor.putString("subscriptionOptions",options.toString());
            editor.apply();
        } catch (Exception e) {
            Log.e("setSubscriptionOptions",e.toString());
        }
    }
    public void setCallback(BillingListener returnHere) {
        callback = returnHere;
    }
    /**
     * Returns 1, -1 or the default 0, as written by checkSubsSupported; confirmSubscription does
     * nothing unless it is 1.
     */
    public int getSubsSupported() {
        try {
            SharedPreferences subscriptionSettings = PreferenceManager.getDefaultSharedPreferences(context);
            return subscriptionSettings.getInt("subscriptionsSupported", 0);
        } catch (Exception e) {
            Log.e("areSubscriptionSupportd",e.toString());
        }
        return 0;
    }
    /**
     * Asks for all "subs" purchases and hands the result to onQueryPurchasesResult, which treats
     * anything missing as lapsed.
     */
    public void checkExistingSubs() {
        try {
            g_2 queryProductDetailsParams =
                    g_2.a()
                            .b("subs")
                            .a();
            billingClient.h(queryProductDetailsParams,(result,list) ->
                            onQueryPurchasesResult(result,list));
        } catch (Exception e) {
            Log.e("checkExistingSubs",e.toString());
        }
    }
    /**
     * Asks about two features in turn; 1 is saved only when both return 0. If the last code read
     * is -2, -1 is saved, and any other code leaves the stored value as it was.
     */
    public void checkSubsSupported() {
        try {
            int isSupported = billingClient.d("subscriptions").a();
            if (isSupported == 0) {
                isSupported = billingClient.d("fff").a();  /* product details feature */
                if (isSupported == 0) {
                    saveSubsSupported(1);
                }
            }
            if (isSupported == -2) {  // feature not supported
                saveSubsSupported(-1);
            }
        } catch (Exception e) {
            Log.e("areSubscriptionsSupprtd",e.toString());
        }
    }
    /**
     * Decides whether to show a subscription notice for the division divCode, where -1 stands for
     * all leagues. Priority runs 1, then 2, then 3. A notice of 1 or 2 is held back until 33 days
     * after the last update stamp. The notice is shown as an overlay on the main layout, or, when
     * that layout is missing, as a toast that opens the subscriptions screen.
     */
    public void confirmSubscription(int divCode) {
        try {
            if (getSubsSupported() != 1) {
                return;
            }
            int announcement = 0;    /* 0 - none, 1 - new subscription feature, 2 - subscriptions ad, 3 - subscription expired */
            long subsLastUpdated = AppUtils.getLastUpdateStamp(context);

            // Without a current super fan stamp, a stored visitedSubscriptions key is removed and
            // notice 1 chosen; the shouldShowSubsAd call is made only to restart its 75-hour wait,
            // and its result is ignored.
            if (!isLeagueSubscriptionCurrent(defaultLeagueCode,false)) {
                SharedPreferences subscriptionSettings = PreferenceManager.getDefaultSharedPreferences(context);
                if (subscriptionSettings.contains("visitedSubscriptions")) {
                    SharedPreferences.Editor editor = subscriptionSettings.edit();
                    editor.remove("visitedSubscriptions");
                    editor.apply();
                    shouldShowSubsAd();
                    announcement = 1;
                }
            } else {
                SharedPreferences subscriptionSettings = PreferenceManager.getDefaultSharedPreferences(context);
                if (subscriptionSettings.contains("visitedSubscriptions")) {
                    SharedPreferences.Editor editor = subscriptionSettings.edit();
                    editor.remove("visitedSubscriptions");
                    editor.apply();
                }
            }

            // Notice 2 needs fewer than two active leagues and a due 75-hour slot. When notice 1
            // was chosen, activeLeagues is set to 1 so the all-leagues test below still applies if
            // that notice is held back.
            int activeLeagues = 0;
            if (announcement == 0) {
                activeLeagues = countActiveLeagues(false);
                if (activeLeagues < (2)) {
                    if (shouldShowSubsAd()) {
                        announcement = 2;
                    }
                }
            } else {
                activeLeagues = 1;
            }

            // A missing last-update stamp also holds the notice back. Example: an update 20 days
            // ago blocks notice 1 or 2 until day 33.
            if (announcement > 0) {
                if (subsLastUpdated != 0L) {
                    Calendar today = Calendar.getInstance();
                    Calendar updateOn = Calendar.getInstance();
                    updateOn.setTimeInMillis(subsLastUpdated);
                    updateOn.add(Calendar.DAY_OF_YEAR, 33);
                    if (updateOn.after(today)) {
                        announcement = 0;  //too soon to display announcement yet
                    }
                } else {
                    announcement = 0;  //no last update stamp yet
                }
            }

            // Notice 3 is never chosen for the free league. For all leagues it needs fewer than
            // two active leagues; for a real division it needs the league not current, even with
            // the super fan fallback.
            if ((announcement == 0) && ((AppUtils.freeLeagueId != AppUtils.getLeagueId(divCode)))) {
                String grantedLeague = Integer.toString(AppUtils.getLeagueId(divCode)-1000);
                if ((divCode == -1) && (activeLeagues < 2)) {  //"all leagues" selected without more than one active league
                    announcement = 3;
                } else if ((divCode > 0) && !isLeagueSubscriptionCurrent(grantedLeague,true)) {
                    announcement = 3;
                }
            }

            if (announcement > 0) {
                // The overlay is clickable so taps don't reach views under it. Notices 1 and 2
                // swap which inner view is visible; notice 3 keeps the layout's own visibility.
                RelativeLayout parentLayout = activity.findViewById(R.id.activity_main_parentRelativeView);
                if (parentLayout != null) {
                    View inflatedLayout = LayoutInflater.from(context).inflate(R.layout.template_subscription_announcement, parentLayout, false);
                    inflatedLayout.setClickable(true);  //disable clicks on lower parent view
                    Button btnToDefaultLeague = inflatedLayout.findViewById(R.id.to_defaultleague_btn);
                    btnToDefaultLeague.setText(context.getString(R.string.backToDefaultLeague,context.getString(AppUtils.getDivisionNameRes(AppUtils.defaultDivision))));
                    btnToDefaultLeague.setOnClickListener(this::onBackToDefaultLeagueClicked);
                    Button btnGotoSubscriptions = inflatedLayout.findViewById(R.id.goto_subscriptions_btn);
                    btnGotoSubscriptions.setOnClickListener(this::onGotoSubscriptionsClicked);
                    if (announcement == 1) {
                        inflatedLayout.findViewById(R.id.expiredSubscription).setVisibility(View.INVISIBLE);
                        inflatedLayout.findViewById(R.id.newSubscriptionFeature).setVisibility(View.VISIBLE);
                    } else if (announcement == 2) {
                        inflatedLayout.findViewById(R.id.expiredSubscription).setVisibility(View.INVISIBLE);
                        inflatedLayout.findViewById(R.id.subscriptions_ad).setVisibility(View.VISIBLE);
                    }
                    parentLayout.addView(inflatedLayout);
                    inflatedLayout.bringToFront();
                } else {
                    Toast subscriptionExpiredToast = Toast.makeText(context,context.getString(R.string.subscription_expired),Toast.LENGTH_LONG);
                    subscriptionExpiredToast.setGravity(Gravity.CENTER, 0, 0);
                    subscriptionExpiredToast.show();
                    Intent subscriptionsIntent = new Intent(context, SubscriptionsActivity.class);
                    context.startActivity(subscriptionsIntent);
                    activity.finish();
                }
            }
        } catch (Exception e) {Log.e("confirmSubscription",e.toString());}
    }
    /**
     * Builds the client when needed and connects only when its state is neither 2 nor 1, so
     * repeated calls while connecting don't start a second connection.
     */
    public void connectBillingClient() {
        try {
            initBillingClient();
            if ((billingClient.c() != 2) &&    // not connected
                    (billingClient.c() != 1)) {  // not connecting
                // On result 0, marks the client connected, stores feature support and tells the
                // callback; any other result leaves connected unchanged.
                billingClient.i(new w1.c_2() {
                    @Override
                    public void a(d_2 billingResult) {
                        if (billingResult.a() == 0) {
                            connected = true;
                            checkSubsSupported();
                            if (callback != null) {
                                callback.onSubscriptionsConnected(true);
                            }
                        }
                    }

                    @Override
                    public void b() {
                        connected = false;
                    }
                });
            }
        } catch (Exception e) {
            Log.e("connectBillingClient",e.toString());
        }
    }
    /**
     * Maps a product id to its league code, shows a progress dialog and does the database and
     * preference work on a new thread. Because it creates Handlers, it must run on a looper
     * thread. An unknown product returns at once and lowers pendingEnables, as the catch does.
     */
    public void enableCategory(String category, long purchasedStamp) {
        try {
            String leagueCode;
            switch (category) {
                case noAdsSku:
                    leagueCode = "0";
                    break;
                case englishSoccerSku:
                    leagueCode = "1";
                    break;
                case spanishSoccerSku:
                    leagueCode = "3";
                    break;
                case mexicanSoccerSku:
                    leagueCode = "2";
                    break;
                case usaSoccerSku:
                    leagueCode = "4";
                    break;
                case superFanSku:
                    leagueCode = defaultLeagueCode;
                    break;
                default:
                    Log.i("enableCategory","Got an unsupported category: " + category);
                    pendingEnables--;
                    return;
            }

            ProgressDialog asyncDlg = ProgressDialog.show(context, context.getString(R.string.enablingSubscription), context.getString(R.string.pleaseWait), true);
            // Created on the calling thread so the finish step, including the dialog dismissal, is
            // posted back there.
            final Handler handler = new Handler();
            final Runnable postEnable = () -> dismissDialogDelayed(asyncDlg);
            new Thread() {
                public void run() {
                    /* wait up to 20 seconds for a running update or enablement to finish, then claim the flag
                       under the lock that AppUtils.tryStartUpdate takes */
                    for (int i = 0; i < 20; i++) {
                        // Locking on AppUtils.class makes the check-and-set atomic with respect to
                        // other code that locks the same class.
                        synchronized (AppUtils.class) {
                            if (!AppUtils.isUpdating(context)) {
                                AppUtils.setUpdating(context,true);
                                break;
                            }
                        }
                        try {
                            Thread.sleep( 1000 );
                        } catch( Exception ignored ) {}
                    }
                    // Every path below reaches the finally block, which closes the database,
                    // clears the updating flag and posts postEnable, so the dialog and counter are
                    // handled even when a step fails.
                    MatchDatabase mdb = null;
                    try {
                        // Sets the flag again even when the 20 tries ran out without claiming it.
                        AppUtils.setUpdating(context,true);
                        String supportedLeagues = getSupportedLeagues();  /* load before initializing the new subscription */
                        mdb = new MatchDatabase(context);
                        // Writes the stamp first, so the league counts as current even if a
                        // database step below fails.
                        setLeagueSubscription(leagueCode,purchasedStamp);
                        markLeagueAdSupported(leagueCode,false);
                        // Code "99" adds every league missing from the supported string; a
                        // single-league code adds only its own. Each step has its own try, so one
                        // failed league doesn't stop the others.
                        if (!supportedLeagues.contains("8") &&
                                leagueCode.equalsIgnoreCase("99")) {
                            try {
                                mdb.open();
                                mdb.addLeague(81);
                                manageSupportedLeague("8",true);
                            } catch (Exception e) {}
                        }
                        if (!supportedLeagues.contains("9") &&
                                leagueCode.equalsIgnoreCase("99")) {
                            try {
                                mdb.open();
                                mdb.addLeague(91);
                                manageSupportedLeague("9",true);
                            } catch (Exception e) {}
                        }
                        if (!supportedLeagues.contains("1") &&
                                (leagueCode.equalsIgnoreCase("99") || leagueCode.equalsIgnoreCase("1"))) {
                            try {
                                mdb.open();
                                mdb.addLeague(11);
                                mdb.addLeagueSetting(99);
                                manageSupportedLeague("1",true);
                            } catch (Exception e) {}
                        }
                        if (!supportedLeagues.contains("2") &&
                                (leagueCode.equalsIgnoreCase("99") || leagueCode.equalsIgnoreCase("2"))) {
                            try {
                                mdb.open();
                                mdb.addLeague(21);
                                mdb.addLeagueSetting(99);
                                manageSupportedLeague("2",true);
                            } catch (Exception e) {}
                        }
                        if (!supportedLeagues.contains("3") &&
                                (leagueCode.equalsIgnoreCase("99") || leagueCode.equalsIgnoreCase("3"))) {
                            try {
                                mdb.open();
                                mdb.addLeague(31);
                                mdb.addLeagueSetting(99);
                                manageSupportedLeague("3",true);
                            } catch (Exception e) {}
                        }
                        if (!supportedLeagues.contains("4") &&
                                (leagueCode.equalsIgnoreCase("99") || leagueCode.equalsIgnoreCase("4"))) {
                            try {
                                mdb.open();
                                mdb.addLeague(41);
                                mdb.addLeagueSetting(99);
                                manageSupportedLeague("4",true);
                            } catch (Exception e) {}
                        }
                        /* finally, remove transient flag so it is not re-processed */
                        String saveSubsToEnable = getSubsToEnable();
                        // Removes exactly this "category,stamp," item; an item queued with a
                        // different stamp for the same product stays. Example:
                        // "english_soccer,T,usa_soccer,S," minus "english_soccer,T," leaves
                        // "usa_soccer,S,".
                        saveSubsToEnable(saveSubsToEnable.replace(category+","+purchasedStamp+",",""),true);
                    } catch (Exception e) {
                        Log.e("subscribeTo",e.toString());
                    } finally {
                        AppUtils.closeDatabase(mdb);
                        AppUtils.setUpdating(context,false);
                        handler.post(postEnable);
                    }
                }
            }.start();
        } catch (Exception e) {
            pendingEnables--;
            Log.e("enableCategory",e.toString());
        }
    }
    /**
     * Reads the queued "product,stamp," pairs and dispatches each one, skipping empty entries and
     * pending markers. With a callback set, the callback decides how to enable; without one, an
     * attached activity runs enableCategory on the UI thread. Queued items are only removed by
     * enableCategory, so items given to the callback stay queued until it calls enableCategory.
     */
    public void enablePendingSubscriptions() {
        try {
            String subsToEnable = getSubsToEnable();
            if (!subsToEnable.isEmpty()) {
                // Example: "english_soccer,T,usa_soccer,S," splits into four entries, the trailing
                // empty entry is dropped, and the loop dispatches two products with stamps T and
                // S.
                String[] subsEnablements = subsToEnable.split(",");
                if (subsEnablements.length > 0) {
                    for (int i = 0; i < subsEnablements.length; i += 1) {
                        if (subsEnablements[i].isEmpty() || subsEnablements[i].equalsIgnoreCase("pending")) {
                            continue;
                        }
                        // Counted before dispatch. dismissDialog, enableCategory's unsupported
                        // case or catch, or a dispatch that does not happen brings the count back down.
                        pendingEnables += 1;
                        try {
                            if (callback != null) {
                                // A stamp that doesn't parse as a number throws; the catch then
                                // undoes this item's count.
                                callback.onSubscriptionCompleted(subsEnablements[i],Long.parseLong(subsEnablements[i+1]));
                            } else if (activity != null) {
                                String subscriptionName = subsEnablements[i];
                                long purchasedStamp = Long.parseLong(subsEnablements[i+1]);
                                /* run on UI thread */
                                activity.runOnUiThread(() -> enableSavedCategory(subscriptionName,purchasedStamp));
                            } else {
                                pendingEnables--;
                            }
                        } catch (Exception e) {pendingEnables--;}
                        i += 1;   //skip over the timestamp
                    }
                }
            }
        } catch (Exception e) {
            Log.e("subscriptionsNotEnabled",e.toString());
        }
    }
    /**
     * Clears the client, activity and context even when the client call throws. After this,
     * attachActivity must be called again before any billing or preference method, since they all
     * need a context.
     */
    public void releaseBillingClient() {
        try {
            if (billingClient != null) {
                billingClient.b();
            }
        } catch (Exception e) {Log.e("encBillingClient",e.toString());}
        finally {
            billingClient = null;
            activity = null;
            context = null;
        }
    }
}
