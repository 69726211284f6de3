/*
 * Tests the help screen's tabs, reload button and swipes, and the drawer on the help,
 * subscriptions, match list and match details screens. Before each test the app is reset and the
 * sample data loaded. Each started screen is read back from the shadow's queue of started intents
 * and checked by class name. The drawer test walks parallel arrays indexed by screen, with a
 * sample-data server open so each update can finish.
 */
package com.calridor.futbolLigaPremier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The help screen's tabs, reload and swipes, and the navigation drawer of every screen. */
@RunWith(RobolectricTestRunner.class)
public class HelpAndDrawerTest {
    @Before
    public void reset() throws Exception {
        TestSupport.resetApp();
        TestSupport.loadSample();
    }

    /**
     * The body must match the string resource. Only the selected tab of the three may have the
     * selected background and black text; the others need the plain tab background and white text.
     * The last three flags set the expected visibility, for example reload only on tab A and
     * privacy only on tab C.
     */
    private static void assertTab(HelpActivity help, int body, int selected, boolean reload, boolean privacy, boolean contact) {
        assertEquals(help.getString(body), ((TextView) help.findViewById(R.id.help_body_txt)).getText().toString());
        int[] tabs = {R.id.btn_choice_a, R.id.btn_choice_b, R.id.btn_choice_c};
        for (int tab : tabs) {
            TextView button = help.findViewById(tab);
            boolean isSelected = tab == selected;
            assertEquals(isSelected ? R.drawable.button_selectedtab_rect : R.drawable.button_tab_rect,
                    shadowOf(button.getBackground()).getCreatedFromResId());
            assertEquals(help.getResources().getColor(isSelected ? R.color.black : R.color.white), button.getCurrentTextColor());
        }
        assertEquals(reload, help.findViewById(R.id.reactualizar_button).getVisibility() == View.VISIBLE);
        assertEquals(privacy, help.findViewById(R.id.version_number_txt).getVisibility() == View.VISIBLE);
        assertEquals(privacy, help.findViewById(R.id.policy_and_disclaimer).getVisibility() == View.VISIBLE);
        assertEquals(contact, help.findViewById(R.id.help_body2_txt).getVisibility() == View.VISIBLE);
    }

    @Test
    public void helpTabsShowTheirTextsAndRedrawAfterAResume() {
        ActivityController<HelpActivity> controller = Robolectric.buildActivity(HelpActivity.class).setup();
        HelpActivity help = controller.get();
        assertTab(help, R.string.help_ayuda_str, R.id.btn_choice_a, true, false, true);
        help.findViewById(R.id.btn_choice_b).performClick();
        assertTab(help, R.string.help_tips_str, R.id.btn_choice_b, false, false, false);
        help.findViewById(R.id.btn_choice_c).performClick();
        assertTab(help, R.string.help_version_str, R.id.btn_choice_c, false, true, false);
        help.findViewById(R.id.btn_choice_a).performClick();
        assertTab(help, R.string.help_ayuda_str, R.id.btn_choice_a, true, false, true);

        // Pressing the shown tab again keeps the reader's place; after a resume it starts at the top.
        ScrollView scroll = help.findViewById(R.id.activity_main_scrollview);
        // The scroll offset is set before a click on the tab that is already shown. Only a click
        // after pause and resume may reset it.
        scroll.scrollTo(0, 40);
        help.findViewById(R.id.btn_choice_a).performClick();
        assertEquals(40, scroll.getScrollY());
        controller.pause().resume();
        help.findViewById(R.id.btn_choice_a).performClick();
        assertEquals(0, scroll.getScrollY());
    }

    /**
     * Reload must leave the database unpopulated, finish the help screen and queue the launcher.
     */
    @Test
    public void reloadEmptiesTheDataAndOpensTheStartScreen() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        help.findViewById(R.id.reactualizar_button).performClick();
        assertFalse(new MatchDatabase(help).isPopulated());
        assertTrue(help.isFinishing());
        started(help, SplashscreenActivity.class);
    }

    /**
     * Each call removes one intent from the queue, so calls must follow the order of the starts.
     * When nothing was started, next is null and getComponent throws.
     */
    private static Intent started(Activity screen, Class<?> expected) {
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void drawerOpensEachScreenAndItsButtonsWorkEverywhere() throws Exception {
        Intent details = new Intent(TestSupport.app(), MatchDetailsActivity.class).putExtra("parent", "matches")
                .putExtra("division", 11).putExtra("matchID", 101);
        // All four screens are built before the server opens. The details screen shows match 101
        // of division 11.
        Activity[] screens = {
            Robolectric.buildActivity(HelpActivity.class).setup().get(),
            Robolectric.buildActivity(SubscriptionsActivity.class).setup().get(),
            Robolectric.buildActivity(MatchesActivity.class, new Intent().putExtra("division", 11)).setup().get(),
            Robolectric.buildActivity(MatchDetailsActivity.class, details).setup().get()};
        // Each screen hides its own entry. The details screen has 0 here, so none of the three
        // entries is hidden there.
        int[] ownItem = {R.id.nav_help, R.id.nav_subscriptions, R.id.nav_liga_matches, 0};
        // For example, at index 2 the match list hides nav_liga_matches and pressing nav_help must
        // open HelpActivity. At index 3 the details screen presses nav_liga_matches and must
        // reopen the list with division 11.
        int[] itemToPress = {R.id.nav_subscriptions, R.id.nav_help, R.id.nav_help, R.id.nav_liga_matches};
        Class<?>[] opened = {SubscriptionsActivity.class, HelpActivity.class, HelpActivity.class, MatchesActivity.class};
        try (DataServer server = TestSupport.serve(TestSupport.SAMPLE)) {
            for (int i = 0; i < screens.length; i++) {
                Activity screen = screens[i];
                // This drops the intents queued during setup and the previous screen's checks, so
                // started() sees only this pass's starts.
                shadowOf(screen).clearNextStartedActivities();
                Menu menu = ((NavigationView) screen.findViewById(R.id.drawer_menu_nav_view)).getMenu();
                for (int item : new int[]{R.id.nav_help, R.id.nav_subscriptions, R.id.nav_liga_matches}) {
                    assertEquals(item != ownItem[i], menu.findItem(item).isVisible());
                }
                // These sections stay hidden for the sample league; the last lines show the
                // women's section appearing for league 1004.
                for (int item : new int[]{R.id.nav_ascenso_matches, R.id.navheader_copa, R.id.nav_copa_matches, R.id.nav_ligafemenil_matches}) {
                    assertFalse(menu.findItem(item).isVisible());
                }

                DrawerLayout drawer = screen.findViewById(R.id.drawer_layout);
                // Opening without animation makes the drawer open at once, so the closing after
                // the press can be checked.
                drawer.openDrawer(GravityCompat.START, false);
                // performIdentifierAction returns true only when the menu finds the item and runs
                // its action.
                assertTrue(menu.performIdentifierAction(itemToPress[i], 0));
                Intent next = started(screen, opened[i]);
                if (opened[i] == MatchesActivity.class) assertEquals(11, next.getIntExtra("division", 0));
                // The drawer slides shut as frames are drawn; the host draws none, so each frame's step is run here.
                for (int frame = 0; frame < 40 && drawer.isDrawerOpen(GravityCompat.START); frame++) {
                    // 40 frames of 50 ms give the drawer up to 2 seconds to close.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                    drawer.computeScroll();
                }
                assertFalse(drawer.isDrawerOpen(GravityCompat.START));

                screen.findViewById(R.id.nav_button_settings).performClick();
                started(screen, SettingsActivity.class);
                // The stored update time is read before the press. The wait needs both a later
                // time and a cleared updating flag, so each screen's update ends before the next
                // screen's begins.
                long before = AppUtils.getLastUpdateMillis(screen, 11);
                screen.findViewById(R.id.nav_button_update_db).performClick();
                // The list's refresh button waits with it.
                if (screen instanceof MatchesActivity) assertFalse(screen.findViewById(R.id.lastUpdateRefreshView).isEnabled());
                TestSupport.waitFor(() -> AppUtils.getLastUpdateMillis(screen, 11) > before && !AppUtils.isUpdating(screen));
            }
        }
        // The USA league's drawer offers its women's section.
        AppUtils.setCurrentLeague(TestSupport.app(), 1004);
        // A new help screen is built so its drawer is made after the league change.
        NavigationView usa = Robolectric.buildActivity(HelpActivity.class).setup().get().findViewById(R.id.drawer_menu_nav_view);
        assertTrue(usa.getMenu().findItem(R.id.nav_ligafemenil_matches).isVisible());
    }

    /**
     * The touch goes down and up 100 ms apart, drifting 10 px vertically, with no move events
     * between. The result is what the activity returns for the up event.
     */
    private static boolean swipe(Activity screen, float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        return screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, 310, 0));
    }

    @Test
    public void flingsOnHelpOpenBrevesOrHome() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        // A leftward swipe (300 to 20) must open BrevesActivity, and a rightward one (20 to 300)
        // must open HomeActivity.
        assertTrue(swipe(help, 300, 20));
        started(help, BrevesActivity.class);
        assertTrue(swipe(help, 20, 300));
        started(help, HomeActivity.class);
    }
}
