/*
 * Exercises the subscriptions screen, SubscriptionManager and the match screens' announcements
 * against the billing client a_2, which posts its answers to the main looper, so they arrive only
 * when a test idles it. Each test seeds a_2's purchases or next response code and the default
 * preferences, opens a screen, runs the looper, then checks views, toasts, dialogs and stored keys
 * such as leagueSubscription_<id>, SupportedLeagues and subsToEnable. Tests needing match data
 * serve the sample folder through DataServer and wait for the app's update to end.
 */
package com.calridor.futbolLigaPremier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.a_2;

import java.time.Duration;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Store subscriptions: the list, purchases as the store answers them, enabling a league, the announcement. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionsTest {
    /**
     * Milliseconds in a day; the long literal keeps this and every days * DAY product in long
     * arithmetic.
     */
    private static final long DAY = 24 * 3600_000L;

    @Before
    public void reset() {
        // Without this, a purchase or queued response code left in a_2's static fields by an
        // earlier test would reach this one.
        TestSupport.resetApp();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(TestSupport.app());
    }

    /** Wall-clock time, as the app's Calendar reads it. */
    private static long now() {
        return Calendar.getInstance().getTimeInMillis();
    }

    private static void idle() {
        // The billing client posts its connection, query, acknowledgement and flow answers here,
        // so nothing from the store reaches the app until this runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The cards and notes that the screen lists, in order. */
    private static ViewGroup list(SubscriptionsActivity screen) {
        return (ViewGroup) ((ViewGroup) screen.findViewById(R.id.content_section)).getChildAt(0);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static SubscriptionsActivity openSubscriptions() {
        SubscriptionsActivity screen = Robolectric.buildActivity(SubscriptionsActivity.class).setup().get();
        // Idling lets the connection and the queries the screen starts be answered before the test
        // looks at the list.
        idle();
        return screen;
    }

    @Test
    public void listShowsTheOtherLeaguesWithPricesAndSuperFanTrial() {
        SubscriptionsActivity screen = openSubscriptions();
        ViewGroup list = list(screen);
        // Seven children: four priced cards, the Super Fan card, then two plain text notes; the
        // catalogue's english_soccer product gets no card.
        assertEquals(7, list.getChildCount());
        String[] titles = {screen.getString(R.string.subscription_NoAds), "LaLiga", "Liga MX", "MLS"};
        // Prices and the USD currency come from the monthly phase of each product in the a_2
        // catalogue.
        String[] prices = {"$0.99", "$1.99", "$1.99", "$1.99"};
        for (int i = 0; i < titles.length; i++) {
            View card = list.getChildAt(i);
            assertEquals(titles[i], text(card, R.id.subscription_title));
            assertEquals(prices[i], text(card, R.id.subscribe_btn_price));
            assertEquals("USD", text(card, R.id.subscription_currency));
        }
        View superFan = list.getChildAt(4);
        assertEquals(screen.getString(R.string.freeTrial), text(superFan, R.id.subscribe_btn_price));
        // Built from the two phases of the Super Fan free-trial offer: P7D at no cost, then P1M at
        // $4.99 USD.
        assertEquals("7 days free, then $4.99 USD per month.", text(superFan, R.id.freetrial_description));
        assertEquals(View.GONE, superFan.findViewById(R.id.subscription_english_img).getVisibility());
        assertEquals(screen.getString(R.string.cancelAnytime), ((TextView) list.getChildAt(5)).getText().toString());
        assertEquals(screen.getString(R.string.cancellationDetails), ((TextView) list.getChildAt(6)).getText().toString());
    }

    @Test
    public void unpaidStoreLeavesOnlyTheFreeLeagueAndCancelsThePurchase() {
        // End dates left from earlier periods that the store no longer reports.
        long later = now() + 20 * DAY;
        // All four dates lie 20 days ahead, so the checks below show that the store's empty answer
        // outweighs them for every league but 1.
        prefs().edit().putLong("leagueSubscription_3", later).putLong("leagueSubscription_99", later)
                .putLong("leagueSubscription_0", later).putLong("leagueSubscription_1", later).commit();
        SubscriptionsActivity screen = openSubscriptions();

        // Card 2 is Liga MX; the a_2 purchase flow answers with code 1 and a null list, which the
        // app reports as a cancelled transaction.
        list(screen).getChildAt(2).findViewById(R.id.subscribe_btn).performClick();
        idle();
        assertEquals(screen.getString(R.string.transactionCancelled), ShadowToast.getTextOfLatestToast());

        SubscriptionManager subscriptions = new SubscriptionManager(TestSupport.app());
        for (String league : new String[] {"0", "2", "3", "4", "99"}) {
            // Passing true also lets a Super Fan date count, yet none does here, since league 99
            // is among those no longer current.
            assertFalse(league, subscriptions.isLeagueSubscriptionCurrent(league, true));
        }
        assertTrue(subscriptions.isLeagueSubscriptionCurrent("1", false));
        assertEquals(later, prefs().getLong("leagueSubscription_1", 0));  // the free league keeps its date
        // Only the free league 1 is left in the supported list.
        assertEquals("1", subscriptions.getSupportedLeagues());
    }

    @Test
    public void purchaseBeforeTheStoreAnswersOrStillPendingSaysSo() throws Exception {
        // On a second visit the store cannot send its catalogue: a tap says "communicating", then
        // 2 s later "not ready".
        SubscriptionsActivity screen = openSubscriptions();
        // The code is used once, by the next answer a_2 posts; the second screen's catalogue query
        // takes it and gets an empty product list.
        a_2.setNextResponse(2);
        SubscriptionsActivity again = Robolectric.buildActivity(SubscriptionsActivity.class).setup().get();
        idle();
        // With no products loaded for this screen, the tap only shows a progress dialog and waits.
        list(again).getChildAt(0).findViewById(R.id.subscribe_btn).performClick();
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(again.getString(R.string.communicatingWithStore), shadowOf(dialog).getMessage().toString());
        assertNull(ShadowToast.getLatestToast());
        // Advancing the main looper's clock by 2 s runs the delayed step that closes the dialog
        // and shows the toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(dialog.isShowing());
        assertEquals(again.getString(R.string.storeNotReady), ShadowToast.getTextOfLatestToast());

        // The store answers the purchase as pending: the card turns pending and says so when tapped.
        a_2.addPurchase("mexican_soccer", 2, now(), false);
        // A flow otherwise answers code 1, cancelled; a queued 0 makes its answer carry the held
        // purchases, here the pending mexican_soccer one.
        a_2.setNextResponse(0);
        list(screen).getChildAt(2).findViewById(R.id.subscribe_btn).performClick();
        idle();
        // Two toasts so far: storeNotReady and now transactionIsPending.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(screen.getString(R.string.transactionIsPending), ShadowToast.getTextOfLatestToast());
        View card = list(screen).getChildAt(2);
        assertEquals(screen.getString(R.string.pending), text(card, R.id.subscribe_btn_price));
        assertEquals(R.drawable.gray_rect, shadowOf(card.findViewById(R.id.subscribe_btn).getBackground()).getCreatedFromResId());
        assertTrue(prefs().getBoolean("subscriptionsPending", false));
        card.findViewById(R.id.subscribe_btn).performClick();
        // The count rises with no idling, so a tap on a pending card answers without waiting for
        // the store.
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals(screen.getString(R.string.transactionIsPending), ShadowToast.getTextOfLatestToast());

        // The store then completes it: once its league is enabled, the card reads active.
        a_2.reset();
        a_2.addPurchase("mexican_soccer", 1, now(), true);
        // The data server is up because enabling the league runs an update, which the wait below
        // also lets finish.
        try (DataServer server = TestSupport.serve(TestSupport.SAMPLE)) {
            openSubscriptions();
            TestSupport.waitFor(() -> prefs().getLong("leagueSubscription_2", 0) > 0 && !AppUtils.isUpdating(screen));
        }
        // A fresh screen is opened to read card 2 after the league 2 date is stored.
        assertEquals(screen.getString(R.string.active), text(list(openSubscriptions()).getChildAt(2), R.id.subscribe_btn_price));
    }

    @Test
    public void purchaseFromTheStoreEnablesItsLeague() throws Exception {
        try (DataServer server = TestSupport.serve(TestSupport.SAMPLE)) {
            // A purchase a minute old already lies after the three-day cutoff of the month rule,
            // so its date is stored below with no months added.
            long bought = now() - 60_000L;
            String token = a_2.addPurchase("spanish_soccer", 1, bought, false);
            SubscriptionsActivity screen = openSubscriptions();

            // The connection's purchase query acknowledges it and keeps the token until the store confirms.
            assertTrue(a_2.getPurchases().get(0).g());
            // Unacknowledged tokens are kept comma-terminated in one string, so one token reads as
            // token plus a comma.
            assertEquals(token + ",", prefs().getString("subscriptionsNotAck", ""));
            ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
            assertEquals(screen.getString(R.string.enablingSubscription), shadowOf(dialog).getTitle().toString());
            // Each round advances the looper 2 s, letting delayed main-thread steps run while the
            // league's data is fetched.
            TestSupport.waitFor(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
                return !dialog.isShowing();
            });

            MatchDatabase database = new MatchDatabase(screen);
            // Buying spanish_soccer adds division 31 to the database and league 3 to
            // SupportedLeagues after the free league 1.
            assertTrue(database.getDivisions().contains(31));
            database.close();
            assertEquals("13", prefs().getString("SupportedLeagues", ""));
            assertEquals(bought, prefs().getLong("leagueSubscription_3", 0));
            // The queue of purchases to enable is empty once this one is enabled.
            assertEquals("", prefs().getString("subsToEnable", null));
            assertEquals(screen.getString(R.string.active), text(list(screen).getChildAt(1), R.id.subscribe_btn_price));
            // ...and a quiet update of every league the app holds follows.
            TestSupport.waitFor(() -> prefs().getLong("lastUpdate_11", 0) > 0 && !AppUtils.isUpdating(screen));
            assertNull(ShadowToast.getLatestToast());

            // The next query finds it acknowledged and enables nothing again.
            openSubscriptions();
            // The acknowledged token is dropped, and assertSame shows that no new enabling dialog
            // was opened.
            assertEquals("", prefs().getString("subscriptionsNotAck", null));
            assertSame(dialog, ShadowDialog.getLatestDialog());
        }
    }

    @Test
    public void leagueEnabledWhileAnUpdateRunsWaitsOffTheMainThread() throws Exception {
        // Loads sample data first so the match screen for division 11 has matches to show.
        TestSupport.loadSample();
        SubscriptionsActivity screen = openSubscriptions();
        MatchesActivity matches = openMatches(11);
        // Marks an update as running, so both screens must put their quiet update off instead of
        // starting another.
        AppUtils.setUpdating(screen, true);
        long start = System.nanoTime();
        screen.onNewCategoryEnabled();
        matches.onNewCategoryEnabled();
        // Both calls must return within 5 s, so neither may block the main thread until the
        // running update ends.
        assertTrue(System.nanoTime() - start < 5_000_000_000L);

        // Once the running update ends, the quiet update follows and the match list restarts.
        try (DataServer server = TestSupport.serve(TestSupport.SAMPLE)) {
            // Removing lastUpdate_11 lets the wait below tell that a new update ran after the flag
            // was cleared.
            prefs().edit().remove("lastUpdate_11").commit();
            AppUtils.setUpdating(screen, false);
            // Clearing the flag releases the deferred update; the match screen then finishes and
            // starts itself again.
            TestSupport.waitFor(() -> prefs().getLong("lastUpdate_11", 0) > 0 && !AppUtils.isUpdating(screen) && matches.isFinishing());
        }
        assertEquals(MatchesActivity.class.getName(), shadowOf(matches).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void purchaseDatesFollowTheMonthRuleAndPendingIsKept() throws Exception {
        // The rule reads dates on the device's calendar. On the 1st to 3rd the 3-day cutoff lies in
        // last month and no date of this month is past it, so the device's clock is put days ahead
        // or behind to read the 15th today: both sides of the cutoff then lie in this month.
        TimeZone deviceZone = TimeZone.getDefault();
        // Today's day of month in UTC; an offset of (15 - day) days moves local time to the 15th,
        // e.g. day 2 gives +13 days and day 28 gives -13 days, and even 16 days is about 1.38e9
        // ms, which fits in an int.
        int day = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.DAY_OF_MONTH);
        TimeZone.setDefault(new SimpleTimeZone((15 - day) * (int) DAY, "Mid-month"));
        try {
            SubscriptionManager subscriptions = new SubscriptionManager(TestSupport.app());
            // The manager connects and loads the catalogue before the purchases are checked.
            subscriptions.connectBillingClient();
            subscriptions.loadSubscriptionsInfo();
            idle();
            Calendar today = Calendar.getInstance();
            Calendar renewsToday = (Calendar) today.clone();
            // Two months ago: one month on still lies before the three-day cutoff, two months on
            // lands at now, so the expected end is today.
            renewsToday.add(Calendar.MONTH, -2);
            a_2.addPurchase("mexican_soccer", 1, renewsToday.getTimeInMillis(), true);
            // Pending (state 2) and unacknowledged: it must be marked pending and never queued.
            a_2.addPurchase("usa_soccer", 2, today.getTimeInMillis(), false);
            Calendar withinCutoff = (Calendar) today.clone();
            withinCutoff.add(Calendar.DATE, -3);
            withinCutoff.add(Calendar.MONTH, -1);
            Calendar pastCutoff = (Calendar) withinCutoff.clone();
            // Both dates sit 10 minutes either side of one month and three days ago; a month on,
            // the first is just after the cutoff and the second just before it, so it needs a
            // second month.
            withinCutoff.add(Calendar.MINUTE, 10);
            pastCutoff.add(Calendar.MINUTE, -10);
            a_2.addPurchase("no_ads", 1, withinCutoff.getTimeInMillis(), true);
            a_2.addPurchase("super_fan", 1, pastCutoff.getTimeInMillis(), true);
            subscriptions.checkExistingSubs();
            idle();

            // Entries read product,endMillis, and each expected end is the purchase date plus
            // whole months, the first such date after the three-day cutoff.
            String queued = prefs().getString("subsToEnable", "");
            // Moving the calendars forward by 2, 1 and 2 months gives the expected end dates.
            renewsToday.add(Calendar.MONTH, 2);
            withinCutoff.add(Calendar.MONTH, 1);
            pastCutoff.add(Calendar.MONTH, 2);
            assertTrue(queued, queued.contains("mexican_soccer," + renewsToday.getTimeInMillis() + ","));
            assertTrue(queued, queued.contains("no_ads," + withinCutoff.getTimeInMillis() + ","));
            assertTrue(queued, queued.contains("super_fan," + pastCutoff.getTimeInMillis() + ","));
            assertFalse(queued, queued.contains("usa_soccer"));
            assertTrue(subscriptions.getSubscriptionOptions().getJSONObject("usa_soccer").getBoolean("pending"));
            assertTrue(prefs().getBoolean("subscriptionsPending", false));
            // A pending purchase leaves the manager wanting another check of the store.
            assertTrue(subscriptions.needToCheckSubscriptions());
        } finally {
            TimeZone.setDefault(deviceZone);
        }
    }

    @Test
    public void subscriptionCountsFiveDaysPastItsEndAndActiveLeaguesAreCounted() {
        SubscriptionManager subscriptions = new SubscriptionManager(TestSupport.app());
        // Four days past its end still counts and six days does not, so the grace period lies
        // between them.
        subscriptions.setLeagueSubscription("3", now() - 4 * DAY);
        subscriptions.setLeagueSubscription("2", now() - 6 * DAY);
        assertTrue(subscriptions.isLeagueSubscriptionCurrent("3", false));
        assertFalse(subscriptions.isLeagueSubscriptionCurrent("2", true));
        // League 1 counts with no date stored at all.
        assertTrue(subscriptions.isLeagueSubscriptionCurrent("1", false));

        // Adding 3 twice leaves one entry; leagues are appended after the free 1, giving 132.
        subscriptions.manageSupportedLeague("3", true);
        subscriptions.manageSupportedLeague("3", true);
        subscriptions.manageSupportedLeague("2", true);
        assertEquals("132", subscriptions.getSupportedLeagues());
        // Only leagues with a current subscription count here: 1 and 3, not the expired 2.
        assertEquals(2, subscriptions.countActiveLeagues(false));
        subscriptions.markLeagueAdSupported("2", true);
        // With true, an ad-supported league counts too, so the marked league 2 brings the total to
        // 3.
        assertEquals(3, subscriptions.countActiveLeagues(true));
        subscriptions.manageSupportedLeague("3", false);
        // Removing 3 keeps the rest in their order.
        assertEquals("12", subscriptions.getSupportedLeagues());

        subscriptions.setLeagueSubscription("99", now());  // Super Fan covers every league
        // The second argument decides whether a current Super Fan date may cover a league whose
        // own date has lapsed.
        assertTrue(subscriptions.isLeagueSubscriptionCurrent("2", true));
        assertFalse(subscriptions.isLeagueSubscriptionCurrent("2", false));
    }

    private static void appUpdatedDaysAgo(int days) {
        // Sets lastUpdateTime in Robolectric's package info, which the announcement's
        // time-since-update check reads.
        shadowOf(TestSupport.app().getPackageManager())
                .getInternalMutablePackageInfo(TestSupport.app().getPackageName()).lastUpdateTime = now() - days * DAY;
    }

    private static MatchesActivity openMatches(int division) {
        Intent intent = new Intent(TestSupport.app(), MatchesActivity.class).putExtra("division", division);
        MatchesActivity screen = Robolectric.buildActivity(MatchesActivity.class, intent).setup().get();
        idle();
        return screen;
    }

    /** The text the announcement shows on the screen, 0 without one. */
    private static int announcement(Activity screen) {
        // The three views are checked in this order and the first visible one is returned.
        for (int id : new int[] {R.id.expiredSubscription, R.id.newSubscriptionFeature, R.id.subscriptions_ad}) {
            View text = screen.findViewById(id);
            if (text != null && text.getVisibility() == View.VISIBLE) {
                return id;
            }
        }
        return 0;
    }

    @Test
    public void matchScreensAnnounceSubscriptions() throws Exception {
        TestSupport.loadSample();
        // Forty days since the app update is past the 33-day limit checked at the end of this
        // test, so the ad may show.
        appUpdatedDaysAgo(40);
        // The store says subscriptions are supported only after the first resume; the next one announces.
        ActivityController<MatchesActivity> controller = Robolectric.buildActivity(MatchesActivity.class,
                new Intent(TestSupport.app(), MatchesActivity.class).putExtra("division", 11)).setup();
        MatchesActivity free = controller.get();
        // Idling answers the connection and feature query, so support is known from the next
        // resume on.
        idle();
        assertEquals(0, announcement(free));
        controller.pause().resume();
        assertEquals(R.id.subscriptions_ad, announcement(free));

        // The 75-hour timer is not due again: nothing on the free league.
        assertEquals(0, announcement(openMatches(11)));

        // A league not subscribed is announced as expired; its buttons lead home or to the store.
        MatchesActivity spanish = openMatches(31);
        assertEquals(R.id.expiredSubscription, announcement(spanish));
        View home = spanish.findViewById(R.id.to_defaultleague_btn);
        assertEquals("Back to Premier League", ((TextView) home).getText().toString());
        home.performClick();
        Intent next = shadowOf(spanish).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(11, next.getIntExtra("division", 0));
        spanish.findViewById(R.id.goto_subscriptions_btn).performClick();
        assertEquals(SubscriptionsActivity.class.getName(), shadowOf(spanish).getNextStartedActivity().getComponent().getClassName());

        Intent details = new Intent(TestSupport.app(), MatchDetailsActivity.class).putExtra("matchID", 101).putExtra("division", 31);
        // The match details screen applies the same check for division 31.
        assertEquals(R.id.expiredSubscription, announcement(Robolectric.buildActivity(MatchDetailsActivity.class, details).setup().get()));

        // Subscribed to it: no announcement.
        new SubscriptionManager(TestSupport.app()).setLeagueSubscription("3", now());
        // A current league 3 date removes the expired announcement on division 31.
        assertEquals(0, announcement(openMatches(31)));

        // The timer is due again but the app was updated less than 33 days ago.
        appUpdatedDaysAgo(10);
        // A stamp 76 hours old is past the 75-hour timer, so only the recent update keeps the ad
        // hidden.
        prefs().edit().putLong("subscriptionAdStamp", now() - 76 * 3600_000L).commit();
        assertEquals(0, announcement(openMatches(11)));
    }

    @Test
    public void screenWithoutOverlayPlaceOpensTheStoreWhenExpired() {
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SubscriptionManager subscriptions = new SubscriptionManager(settings);
        subscriptions.confirmSubscription(31);  // subscriptions not known to be supported yet
        // No toast: before its connection answers, the manager does nothing for an expired league.
        assertNull(ShadowToast.getLatestToast());
        subscriptions.connectBillingClient();
        // Idling lets the connection answer, after which subscriptions are known to be supported.
        idle();
        subscriptions.confirmSubscription(31);
        assertEquals(settings.getString(R.string.subscription_expired), ShadowToast.getTextOfLatestToast());
        assertEquals(SubscriptionsActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // The settings screen finishes itself once it sends the user to the subscriptions screen.
        assertTrue(settings.isFinishing());
    }
}
