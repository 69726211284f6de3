/*
 * Robolectric tests for the match list screen, mostly for division 11. Each test starts from a
 * reset app with the device zone set to New York, which tearDown puts back. Data comes either from
 * the sample set or from JSON built by the team and match helpers. That JSON is served from a
 * fresh temporary folder and pulled in by a refresh or an update whose end the test waits for.
 * Results are read back through row views looked up by match id, drawable resource ids, the shadow
 * alarm and notification managers, and the intents the activity starts.
 */
package com.calridor.futbolLigaPremier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/** The match list of division 11: weeks, teams, names, refresh, reminders, video, swipe, share, review, ads. */
@RunWith(RobolectricTestRunner.class)
public class MatchesTest {
    /**
     * One minute in milliseconds; offsets are built from it, e.g. 30 * MINUTE is 1,800,000 ms, the
     * reminder lead time checked in the alarm tests.
     */
    private static final long MINUTE = 60_000L;
    /**
     * Gives each serveDocument call its own folder and deletes them all after each test, so
     * documents served by different tests never mix.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The JVM default zone as it was before setUp changed it; tearDown needs it so later tests in
     * the same JVM do not run on New York time.
     */
    private TimeZone deviceZone;

    /**
     * Runs before every test: app state is reset first, then the real zone is saved before it is
     * overwritten, so tearDown restores the real zone and not New York.
     */
    @Before
    public void setUp() {
        TestSupport.resetApp();
        deviceZone = TimeZone.getDefault();
        // A device zone other than the league's (Europe/London) shows the conversion.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
    }

    /**
     * Restores the saved default zone after each test, whether it passed or failed.
     */
    @After
    public void tearDown() {
        TimeZone.setDefault(deviceZone);
    }

    /**
     * Opens the latest week of the sample data and checks scores, live states, converted kickoff
     * time, channel lists and the team that rests, reading each row through its match id.
     */
    @Test
    public void weekShowsScoresLiveStatesScheduleRegionChannelsAndRestingTeam() throws Exception {
        TestSupport.loadSample();
        MatchesActivity a = open(-1);
        assertEquals("1 - 0", text(a, 108, R.id.match_datetime_or_results));
        assertTrue(text(a, 108, R.id.match_progress).startsWith("1st half"));
        assertEquals("Ashford Athletic", text(a, 108, R.id.match_hometeam_name));
        assertEquals("BBC One", text(a, 108, R.id.match_televisoras));
        assertEquals("0 - 2", text(a, 109, R.id.match_datetime_or_results));
        assertTrue(text(a, 109, R.id.match_progress).startsWith("2nd half"));
        assertEquals("Half time", text(a, 110, R.id.match_progress));
        // A half-time match with no channels for the region hides the channel view instead of
        // leaving it empty.
        assertFalse(shown(a, 110, R.id.match_televisoras));
        // Scheduled: 15:00 in London is 10:00 in New York; the US region drops "(MX)" channels.
        assertEquals("Sat 8/21 10:00 AM", text(a, 111, R.id.match_datetime_or_results));
        assertFalse(shown(a, 111, R.id.match_progress));
        assertEquals("Sky Sports, BBC One", text(a, 111, R.id.match_televisoras));
        // The rest-week line is not inside a match row, so the whole content section is searched
        // for the exact two-line text.
        assertTrue(hasText(a.findViewById(R.id.content_section), "Fenwick Wanderers\nRest week"));
    }

    /**
     * Builds times from the real clock, so the live minute and the 30-minute reminder window are
     * checked against the current instant, not fixed dates.
     */
    @Test
    public void liveMinutesAndReminderWindowFollowTheClock() throws Exception {
        long now = System.currentTimeMillis();
        // Kickoff is 20 minutes ahead, inside the 30-minute window in which no reminder can be
        // set.
        loadDocument(timedDocument(now, now + 20 * MINUTE));
        MatchesActivity a = open(-1);
        // Match 201 has been in its first half for 23 minutes. Match 202 reached its second-half
        // state 10 minutes ago, and the expected '55 is ten minutes past 45.
        assertEquals("1st half - '23", text(a, 201, R.id.match_progress));
        assertEquals("2nd half - '55", text(a, 202, R.id.match_progress));
        // Kickoff within 30 minutes: no bell.
        assertFalse(shown(a, 203, R.id.match_alarm));

        // A refresh moves kickoff to 30 minutes and a few seconds ahead: the bell shows, and it is
        // pressed once the reminder time has passed.
        long reminderAt = System.currentTimeMillis() + 4_000;
        // The refresh view disables itself while an update runs, so waiting for it to be enabled
        // again marks the end of the refresh.
        View refresh = a.findViewById(R.id.lastUpdateRefreshView);
        // The server only lives inside the try block. The new document moves kickoff to 30 minutes
        // plus 4 seconds ahead, just outside the window.
        try (DataServer server = serveDocument(timedDocument(now, reminderAt + 30 * MINUTE))) {
            refresh.performClick();
            TestSupport.waitFor(refresh::isEnabled);
        }
        // The bell of match 203 is looked up as view 1203 on the activity, not inside the row.
        ImageView bell = a.findViewById(1203);
        assertEquals(R.drawable.alarm_button, resOf(bell));
        // Waits until a full second past the reminder time, so the press below happens with the
        // reminder moment clearly in the past.
        TestSupport.waitFor(() -> System.currentTimeMillis() > reminderAt + 1000);
        // Pressing the bell after its reminder time shows a toast, schedules no alarm and leaves
        // the plain bell drawable in place.
        bell.performClick();
        assertEquals("Ashford Athletic VS Dunmore United has started or is about to start", ShadowToast.getTextOfLatestToast());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertEquals(R.drawable.alarm_button, resOf(bell));
    }

    /**
     * Checks week navigation with the arrow buttons, including wrap-around at both ends, and the
     * context menu that lists one team's matches.
     */
    @Test
    public void arrowsWrapWeeksAndMenuShowsOneTeamsMatches() throws Exception {
        TestSupport.loadSample();
        // An unknown week shows the last one; previous is the week before it.
        MatchesActivity a = open(20);
        // Week 20 does not exist, so the last week, Week 4, is shown.
        assertEquals("Week 4", header(a));
        click(a, R.id.select_previous);
        assertEquals("Week 3", header(a));
        click(a, R.id.select_next);
        assertEquals("Week 4", header(a));
        // Next from the last week wraps to Week 1, and previous from Week 1 wraps back to Week 4.
        click(a, R.id.select_next);
        assertEquals("Week 1", header(a));
        // Week 1 lists match 101 but not match 113, so the rows really changed with the header.
        assertNotNull(a.findViewById(101));
        assertNull(a.findViewById(113));
        click(a, R.id.select_previous);
        assertEquals("Week 4", header(a));

        // Builds the context menu registered on the week selector directly, without a long press,
        // so its items can be read and selected.
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        a.findViewById(R.id.menuSelect_RL).createContextMenu(menu);
        // The item with id 2 is the Week 2 entry; the first item holds a submenu of six teams.
        assertEquals("Week 2", menu.findItem(2).getTitle().toString());
        SubMenu teams = menu.getItem(0).getSubMenu();
        assertEquals(6, teams.size());
        MenuItem caldwell = teams.findItem(103);
        assertEquals("Caldwell City", caldwell.getTitle().toString());
        // Selecting a team shows that team's matches from all weeks: rows 102, 104, 107, 108 and
        // 114 exist, and 101, which is not its match, is gone.
        a.onContextItemSelected(caldwell);
        assertEquals("Caldwell City", header(a));
        for (int id : new int[]{102, 104, 107, 108, 114}) assertNotNull(a.findViewById(id));
        assertNull(a.findViewById(101));
        // Either arrow returns to the week shown before.
        click(a, R.id.select_next);
        assertEquals("Week 4", header(a));
        // A week item from the same menu jumps straight to that week.
        a.onContextItemSelected(menu.findItem(2));
        assertEquals("Week 2", header(a));
    }

    /**
     * Checks that the names switch hides the names of teams that have a logo, and that its setting
     * survives into a new activity.
     */
    @Test
    public void namesSwitchHidesNamesOfTeamsWithLogoAndStaysSet() throws Exception {
        TestSupport.loadSample();
        MatchesActivity a = open(4);
        SwitchCompat names = a.findViewById(R.id.optionSwitch);
        // The switch starts checked, with every name shown.
        assertTrue(names.isChecked());
        assertEquals("Ashford Athletic", text(a, 113, R.id.match_awayteam_name));
        // Turning it off hides the away name in row 113 and the home name in row 112.
        names.performClick();
        assertFalse(shown(a, 113, R.id.match_awayteam_name));
        assertFalse(shown(a, 112, R.id.match_hometeam_name));
        // "fen" has no logo and the placeholder side has no team: both keep their text.
        assertEquals("Fenwick Wanderers", text(a, 113, R.id.match_hometeam_name));
        // The trailing space is part of the expected placeholder text.
        assertEquals("Winner ", text(a, 112, R.id.match_awayteam_name));

        // A second activity reads the stored setting: the switch comes up unchecked and the name
        // stays hidden until it is switched back on.
        MatchesActivity b = open(4);
        names = b.findViewById(R.id.optionSwitch);
        assertFalse(names.isChecked());
        assertFalse(shown(b, 113, R.id.match_awayteam_name));
        names.performClick();
        assertEquals("Ashford Athletic", text(b, 113, R.id.match_awayteam_name));
    }

    /**
     * Checks that a refresh redraws changed data, keeps old rows and time when the server is
     * closed, and applies nothing from a broken document.
     */
    @Test
    public void refreshRedrawsNewDataAndKeepsOldDataWhenServerIsDown() throws Exception {
        TestSupport.loadSample();
        MatchesActivity a = open(-1);
        View refresh = a.findViewById(R.id.lastUpdateRefreshView);
        View holder = a.findViewById(R.id.lastUpdateTextHolder);
        // The raw sample text is kept so each refresh below can serve an edited copy of it.
        String sample = new String(Files.readAllBytes(TestSupport.SAMPLE.resolve("11.json")), StandardCharsets.UTF_8);

        // Stored last-update time for division 11 before the refresh; the refresh must move it
        // forward.
        long before = AppUtils.getLastUpdateMillis(TestSupport.app(), 11);
        // The replace raises goals_a from 1 to 2 only in the match whose state is 4, so row 108
        // should change from "1 - 0" to "2 - 0".
        try (DataServer server = serveDocument(sample.replace("\"inProgress\": 4, \"goals_a\": 1", "\"inProgress\": 4, \"goals_a\": 2"))) {
            refresh.performClick();
            // While the refresh runs, the button is disabled and the status holder shows the
            // in-progress drawable.
            assertFalse(refresh.isEnabled());
            assertEquals(R.drawable.lastupdate_inprogressstatus, resOf(holder));
            TestSupport.waitFor(refresh::isEnabled);
        }
        assertEquals("2 - 0", text(a, 108, R.id.match_datetime_or_results));
        long updated = AppUtils.getLastUpdateMillis(TestSupport.app(), 11);
        assertTrue(updated > before);
        String shownTime = ((TextView) a.findViewById(R.id.lastUpdateDate)).getText().toString();
        // The shown time uses the "EEE M/dd h:mm a" pattern in English and the device zone, so it
        // must equal that format applied to the stored time.
        assertEquals(new SimpleDateFormat("EEE M/dd h:mm a", Locale.ENGLISH).format(new Date(updated)), shownTime);
        assertEquals(R.drawable.lastupdate_goodstatus, resOf(holder));

        // The server is gone (closed above): the old rows and time stay.
        refresh.performClick();
        assertFalse(refresh.isEnabled());
        TestSupport.waitFor(refresh::isEnabled);
        assertEquals("2 - 0", text(a, 108, R.id.match_datetime_or_results));
        // A failed refresh writes neither the stored time nor the label, so both still equal the
        // values from the last success.
        assertEquals(updated, AppUtils.getLastUpdateMillis(TestSupport.app(), 11));
        assertEquals(shownTime, ((TextView) a.findViewById(R.id.lastUpdateDate)).getText().toString());

        // A document that breaks after the first rows changes nothing: one transaction per division.
        try (DataServer server = serveDocument(sample.replace("{\"match_id\": 114", "5, {\"match_id\": 114"))) {
            refresh.performClick();
            TestSupport.waitFor(refresh::isEnabled);
        }
        // The broken document left row 108 and the stored time as they were, so nothing from its
        // first rows was saved.
        assertEquals("2 - 0", text(a, 108, R.id.match_datetime_or_results));
        assertEquals(updated, AppUtils.getLastUpdateMillis(TestSupport.app(), 11));
    }

    /**
     * Follows one reminder through its life: the bell sets the alarm, the alarm posts a
     * notification, the details screen clears it, and a second press cancels it.
     */
    @Test
    public void reminderIsScheduledFiredClearedByDetailsAndCancelled() throws Exception {
        // Kickoff two days ahead: 2 * 24 * 60 minutes is 172,800,000 ms, far outside the 30-minute
        // window.
        long kickoff = System.currentTimeMillis() + 2 * 24 * 60 * MINUTE;
        loadDocument(timedDocument(System.currentTimeMillis(), kickoff));
        MatchesActivity a = open(-1);
        ImageView bell = a.findViewById(1203);
        assertEquals(R.drawable.alarm_button, resOf(bell));
        bell.performClick();
        assertEquals(R.drawable.alarm_button_activated, resOf(bell));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // The alarm is due 30 minutes before kickoff, allowing 2000 ms for the time that passes
        // between building the document and pressing the bell.
        assertEquals(kickoff - 30 * MINUTE, alarm.triggerAtTime, 2000);

        // The alarm goes off: its broadcast posts the notification.
        TestSupport.app().sendBroadcast(shadowOf(alarm.operation).getSavedIntent());
        TestSupport.waitFor(() -> true);
        NotificationManager notifications = TestSupport.app().getSystemService(NotificationManager.class);
        // The notification id is the match id plus a per-division offset from
        // AppUtils.notificationId.
        int notificationId = 203 + AppUtils.notificationId(11);
        Notification shownReminder = shadowOf(notifications).getNotification(notificationId);
        // The kickoff time on the device's clock (New York), not the league's.
        assertEquals(new SimpleDateFormat("hh:mm a", Locale.ENGLISH).format(new Date(kickoff))
                + " - Ashford Athletic VS Dunmore United (Premier League)",
                shownReminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Opening the details screen from the list, for division 11 and match 203, removes that
        // match's notification.
        Robolectric.buildActivity(MatchDetailsActivity.class, new Intent(TestSupport.app(), MatchDetailsActivity.class)
                .putExtra("parent", "matches").putExtra("division", 11).putExtra("matchID", 203)).setup();
        assertNull(shadowOf(notifications).getNotification(notificationId));

        // A rebuilt list keeps the bell on; pressing it again cancels the reminder.
        bell = open(-1).findViewById(1203);
        assertEquals(R.drawable.alarm_button_activated, resOf(bell));
        bell.performClick();
        assertEquals(R.drawable.alarm_button, resOf(bell));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        // Cancelling must also cancel the pending intent itself, not only empty the shadow's list
        // of scheduled alarms.
        assertTrue(shadowOf(alarm.operation).isCanceled());
    }

    /**
     * In week 1, finished match 101 shows a channel name and a video button, while match 102 hides
     * its button.
     */
    @Test
    public void finishedMatchVideoButtonOpensTheVideo() throws Exception {
        TestSupport.loadSample();
        MatchesActivity a = open(1);
        assertFalse(shown(a, 102, R.id.video_button));
        assertEquals("Premier Highlights", text(a, 101, R.id.youtube_channel));
        a.findViewById(101).findViewById(R.id.video_button).performClick();
        Intent video = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        // The button starts ACTION_VIEW with a vnd.youtube URI built from the video id.
        assertEquals(Uri.parse("vnd.youtube:abc123XYZ"), video.getData());
    }

    /**
     * Checks that horizontal swipes open the neighbouring screens for the same division.
     */
    @Test
    public void flingOpensHomeToTheLeftAndTableToTheRightButATapDoesNot() throws Exception {
        TestSupport.loadSample();
        MatchesActivity a = open(-1);
        // Moving 300 px from right to left opens the home screen, and moving from left to right
        // opens the table; both carry division 11.
        fling(a, 400, 100);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(11, next.getIntExtra("division", 0));
        fling(a, 100, 400);
        Intent previous = shadowOf(a).getNextStartedActivity();
        assertEquals(TablaGeneralActivity.class.getName(), previous.getComponent().getClassName());
        assertEquals(11, previous.getIntExtra("division", 0));
        // A tap or a short move opens nothing.
        fling(a, 200, 170);
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /**
     * Checks that sharing offers a PNG of the screen and puts the tag view and ad area back the
     * way they were.
     */
    @Test
    public void shareOffersAPngOfTheScreenAndRestoresTagAndAd() throws Exception {
        TestSupport.loadSample();
        MatchesActivity a = open(-1);
        // waitFor with an always-true condition is used as a pause before the menu is read.
        TestSupport.waitFor(() -> true);
        MenuItem share = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_share);
        // The share item is handled and starts a chooser that wraps an ACTION_SEND of type
        // image/png.
        assertTrue(a.onOptionsItemSelected(share));
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri png = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(png.toString().endsWith("screenshot.png"));
        // The stream URI points at share/screenshot.png in the cache directory, and that file
        // holds data.
        assertTrue(new File(a.getCacheDir(), "share/screenshot.png").length() > 0);
        // After the screenshot the tag layout is gone and the ad layout is visible again.
        assertEquals(View.GONE, a.findViewById(R.id.tagviewlayout).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.ad_layout).getVisibility());
    }

    /**
     * Checks the one-time review request and that ads are shown unless a subscription is current.
     */
    @Test
    public void firstStartRequestsAReviewAndAdsShowUntilNoAdsIsCurrent() throws Exception {
        TestSupport.loadSample();
        // The review flag is set before the first start and cleared by opening the list.
        assertTrue(AppUtils.shouldRequestReview(TestSupport.app()));
        MatchesActivity a = open(-1);
        assertFalse(AppUtils.shouldRequestReview(TestSupport.app()));
        assertEquals(View.VISIBLE, a.findViewById(R.id.ad_layout).getVisibility());

        // A subscription valid for 30 days from now hides the ad area in activities opened
        // afterwards.
        new SubscriptionManager(TestSupport.app()).setLeagueSubscription("0", System.currentTimeMillis() + 30L * 24 * 60 * MINUTE);
        MatchesActivity b = open(-1);
        assertEquals(View.GONE, b.findViewById(R.id.ad_layout).getVisibility());
        // Without the ad area the names bar keeps to the bottom, clear of the toolbar.
        TestSupport.waitFor(() -> true);
        View bar = b.findViewById(R.id.bottom_menu_options);
        // The bar's bottom equals its parent's height, so it sits at the bottom edge, and its top
        // stays below the toolbar.
        assertEquals(((View) bar.getParent()).getHeight(), bar.getBottom());
        assertTrue(bar.getTop() > b.findViewById(R.id.toolbar).getBottom());
    }

    /**
     * Builds a division 41 list with two finals and checks their champion rows and trophy logos.
     */
    @Test
    public void finalsShowTheirTrophyAndOneChampionRowEach() throws Exception {
        // Ashford's list in the USA league: the champion of champions (652) first, the final (650) last.
        String doc = "{\"teams\":[" + team(1, "ash", "Ashford Athletic") + "," + team(2, "bra", "Bramley Rovers") + "],"
                + "\"jornadas\":[{\"jornada\":1,\"details\":\"Jornada 1\"}],\"champions\":[{\"title\":\"ligaChamp\",\"teamAbbr\":\"ash\"}],\"matches\":[";
        // Seven finished matches in order; 652 comes first and 650 last, as the comment above
        // requires.
        int[] ids = {652, 101, 102, 103, 104, 105, 650};
        for (int i = 0; i < ids.length; i++) {
            // Match i is played (7 - i) hours ago, so 652 is 7 hours back and 650 1 hour back.
            // Every entry but the last is followed by a comma, and the last closes the array and
            // the document.
            doc += match(ids[i], 2, "ash", "bra", System.currentTimeMillis() - (ids.length - i) * 60 * MINUTE) + (i < ids.length - 1 ? "," : "]}");
        }
        // League 41 is added to the database before loading, so the update can also store the copy
        // served as 41.json.
        new MatchDatabase(TestSupport.app()).addLeague(41);
        loadDocument(doc);
        Intent intent = new Intent(TestSupport.app(), MatchesActivity.class).putExtra("division", 41).putExtra("teamOrWeek", 101L);
        View list = Robolectric.buildActivity(MatchesActivity.class, intent).setup().get().findViewById(R.id.content_section);
        // The two finals give two "Champion!" rows, one of each trophy drawable, and no unknown
        // logo.
        assertEquals(2, count(list, "Champion!", 0));
        assertEquals(1, count(list, null, R.drawable.logo_trophy_liga_chofch));
        assertEquals(1, count(list, null, R.drawable.logo_trophy_liga));
        assertEquals(0, count(list, null, R.drawable.unknown_logo));
    }

    /**
     * Checks toolbar colours per league and that the league colour fills the page height.
     */
    @Test
    public void eachLeagueHasItsOwnToolbarColour() {
        Intent intent = new Intent(TestSupport.app(), MatchesActivity.class).putExtra("division", 31);
        MatchesActivity spanish = Robolectric.buildActivity(MatchesActivity.class, intent).setup().get();
        // Division 31 takes divisionBackground_3, while division 11, opened below, takes
        // divisionBackground_1.
        assertEquals(R.color.divisionBackground_3, resOf(spanish.findViewById(R.id.toolbar)));
        // The league's colour fills the page down to the bottom bar, not only the rows.
        assertEquals(spanish.findViewById(R.id.activity_main_scrollview).getHeight(), spanish.findViewById(R.id.content_section).getBottom());
        assertEquals(R.color.divisionBackground_1, resOf(open(-1).findViewById(R.id.toolbar)));
    }

    /* helpers */

    private static MatchesActivity open(long teamOrWeek) {
        // -1 means no teamOrWeek extra, so the activity picks its own week; any other value is
        // passed as a long.
        Intent intent = new Intent(TestSupport.app(), MatchesActivity.class).putExtra("division", 11);
        if (teamOrWeek != -1) intent.putExtra("teamOrWeek", teamOrWeek);
        return Robolectric.buildActivity(MatchesActivity.class, intent).setup().get();
    }

    /** Serves the document as division 11's and 41's. */
    private DataServer serveDocument(String json) throws Exception {
        // A new folder for each call, so a document served earlier in the same test is never
        // served again.
        File folder = tmp.newFolder();
        // Writes the same text as both 11.json and 41.json, so either division reads it.
        for (String division : new String[]{"11", "41"}) {
            Files.write(new File(folder, division + ".json").toPath(), json.getBytes(StandardCharsets.UTF_8));
        }
        // The caller owns the server and closes it, in these tests through try-with-resources.
        return TestSupport.serve(folder.toPath());
    }

    /**
     * Loads a document the way an app update would: the update must start (tryStartUpdate returns
     * true), and the test waits until it reports it is no longer updating, before the server
     * closes.
     */
    private void loadDocument(String json) throws Exception {
        try (DataServer server = serveDocument(json)) {
            assertTrue(AppUtils.tryStartUpdate(TestSupport.app(), 100, false));
            TestSupport.waitFor(() -> !AppUtils.isUpdating(TestSupport.app()));
        }
    }

    /** Match 201 in its first half for 23 minutes, 202 ten minutes into the second, 203 kicking off at the given time. */
    private static String timedDocument(long now, long kickoff) {
        // Four teams and one week; the three matches come from match with states 4, 6 and 0 and
        // times taken from the arguments.
        return "{\"teams\":[" + team(1, "ash", "Ashford Athletic") + "," + team(2, "bra", "Bramley Rovers") + ","
                + team(3, "cal", "Caldwell City") + "," + team(4, "dun", "Dunmore United") + "],"
                + "\"jornadas\":[{\"jornada\":1,\"details\":\"Jornada 1\"}],\"matches\":["
                + match(201, 4, "ash", "bra", now - 23 * MINUTE) + "," + match(202, 6, "cal", "dun", now - 10 * MINUTE) + ","
                + match(203, 0, "ash", "dun", kickoff) + "]}";
    }

    /**
     * One team entry with its numeric id, abbreviation and display name; matches refer to teams by
     * abbreviation.
     */
    private static String team(int id, String abbr, String name) {
        return "{\"teamId\":" + id + ",\"abbr\":\"" + abbr + "\",\"name\":\"" + name + "\"}";
    }

    /** A week-1 match whose date and state time are the given instant, written in London time. */
    private static String match(int id, int state, String a, String b, long millis) {
        // Dates are written in London time, so the app has to convert them to the device zone, New
        // York here.
        SimpleDateFormat london = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        london.setTimeZone(TimeZone.getTimeZone("Europe/London"));
        String date = london.format(new Date(millis));
        return "{\"match_id\":" + id + ",\"jornada\":1,\"jornadaDetails\":\"Jornada 1\",\"team_a\":\"" + a + "\",\"team_b\":\""
                + b + "\",\"dateandtime\":\"" + date + "\",\"statusDateTime\":\"" + date + "\",\"inProgress\":" + state + "}";
    }

    /**
     * The shadow of the app's alarm manager, used to read and check scheduled alarms.
     */
    private static ShadowAlarmManager alarms() {
        return shadowOf(TestSupport.app().getSystemService(AlarmManager.class));
    }

    /**
     * The selector label shows either the week or the selected team's name.
     */
    private static String header(MatchesActivity a) {
        return ((TextView) a.findViewById(R.id.menuSelect_txt)).getText().toString();
    }

    /**
     * performClick returns true only if a click listener handled the click, so an unhandled arrow
     * fails the test.
     */
    private static void click(MatchesActivity a, int id) {
        assertTrue(a.findViewById(id).performClick());
    }

    /**
     * Finds the row by match id first, then the child view inside it, so a missing row fails with
     * a null reference.
     */
    private static String text(MatchesActivity a, int row, int id) {
        return ((TextView) a.findViewById(row).findViewById(id)).getText().toString();
    }

    /**
     * Only VISIBLE counts as shown; both GONE and INVISIBLE return false.
     */
    private static boolean shown(MatchesActivity a, int row, int id) {
        return a.findViewById(row).findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The resource an image or background was made from. */
    private static int resOf(View view) {
        // ImageViews are checked by their drawable and other views by their background, using the
        // resource id Robolectric records when the drawable is created.
        return shadowOf(view instanceof ImageView ? ((ImageView) view).getDrawable() : view.getBackground()).getCreatedFromResId();
    }

    /**
     * Depth-first search of the tree for a TextView whose full text equals the given string;
     * partial matches do not count.
     */
    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** Views in the tree that show the text, or else the image resource. */
    private static int count(View view, String text, int image) {
        // With text given, only TextViews with exactly that text count; with text null, only
        // ImageViews with a drawable made from the image resource count. The null-drawable check
        // keeps resOf from being called on an image with nothing set.
        int found = (text != null && view instanceof TextView && ((TextView) view).getText().toString().equals(text))
                || (text == null && view instanceof ImageView && ((ImageView) view).getDrawable() != null && resOf(view) == image) ? 1 : 0;
        // Adds the counts of all descendants, so nested rows are included.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found += count(((ViewGroup) view).getChildAt(i), text, image);
        }
        return found;
    }

    private static void fling(MatchesActivity a, float fromX, float toX) {
        // A down and an up event at height 200, 100 ms apart; only the horizontal distance and
        // direction differ between calls.
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 200, 0));
    }
}
