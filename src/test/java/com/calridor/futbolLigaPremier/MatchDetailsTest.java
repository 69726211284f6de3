/*
 * Opens the match details screen for sample matches of division 11 and checks the header, stats,
 * events, officials and lineups each match state shows. It also checks that stat bars survive
 * repopulation, that a refresh repopulates open screens, and where the back arrow leads. open()
 * builds every screen from one intent shape, so teamOrWeek 2 and yPosition 250 can be checked on
 * the way back. Tests that need other data write a league file to a temporary folder, serve it
 * locally and run an update.
 */
package com.calridor.futbolLigaPremier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;


import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The match details screen: what each match state shows, repopulation, and the way back. */
@RunWith(RobolectricTestRunner.class)
public class MatchDetailsTest {
    /**
     * JUnit gives each test a fresh folder and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void loadSample() throws Exception {
        TestSupport.resetApp();
        TestSupport.loadSample();
    }

    /**
     * The parent extra chooses the screen the back arrow opens. setup() runs create, start and
     * resume, so the screen is filled when returned.
     */
    static ActivityController<MatchDetailsActivity> open(int matchId, String parent) {
        Intent intent = new Intent(TestSupport.app(), MatchDetailsActivity.class).putExtra("parent", parent)
                .putExtra("division", 11).putExtra("matchID", matchId).putExtra("teamOrWeek", 2L).putExtra("yPosition", 250);
        return Robolectric.buildActivity(MatchDetailsActivity.class, intent).setup();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static int shown(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    /** The texts of every TextView under the view, in order. */
    static List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        if (view instanceof TextView) found.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return found;
    }

    @Test
    public void finishedMatchShowsScoreStatsEventsOfficialsAndLineups() {
        MatchDetailsActivity a = open(101, "matches").get();
        assertEquals("Ashford Athletic", text(a, R.id.team_a_name));
        assertEquals("2 - 1", text(a, R.id.match_date_or_results));
        assertEquals(View.GONE, shown(a, R.id.match_progress_or_jornada));
        assertEquals(View.VISIBLE, shown(a, R.id.match_stats_view));
        assertEquals(View.GONE, shown(a, R.id.h2h_stats_view));
        // The order is shots, then alarco, corners and possession, each as team A then team B.
        assertEquals(Arrays.asList("14", "9", "6", "3", "7", "4", "58%", "42%"), Arrays.asList(text(a, R.id.tiros_a),
                text(a, R.id.tiros_b), text(a, R.id.alarco_a), text(a, R.id.alarco_b), text(a, R.id.corner_a),
                text(a, R.id.corner_b), text(a, R.id.posesion_a), text(a, R.id.posesion_b)));

        // Goals take their assist line, the half-time minute and added time are spelled out, and
        // each row sits on its team's side with the event's icon.
        ViewGroup events = a.findViewById(R.id.match_events);
        // 18 texts for the 8 rows: a goal with an assist gives three, every other row two. The
        // penalty goal has no assist line and its name ends in a space.
        assertEquals(Arrays.asList("23'", "T. Holloway", "Ast. R. Pike", "31'", "D. Quinn", "HT", "N. Hale",
                "52'", "S. Marsh", "Ast. W. Tate", "60'", "L. Grant", "60'", "O. Finch", "74'", "R. Pike",
                "90+3'", "T. Holloway (penalty) "), texts(events));
        int[] icons = {R.drawable.event_goal, R.drawable.event_yellow, R.drawable.event_yellow, R.drawable.event_goal,
                R.drawable.event_sub_out, R.drawable.event_sub_in, R.drawable.event_yellow, R.drawable.event_goal};
        // Rows 2 to 4 sit on the right, on team B's side; the substitution pair in rows 5 and 6 is
        // on the left.
        boolean[] right = {false, true, true, true, false, false, false, false};
        for (int row = 0; row < icons.length; row++) {
            // Child 0 of each row is the icon. RelativeLayout stores a set boolean rule as a
            // non-zero value, so non-zero means aligned right.
            ImageView icon = (ImageView) ((ViewGroup) events.getChildAt(row)).getChildAt(0);
            assertEquals(icons[row], shadowOf(icon.getDrawable()).getCreatedFromResId());
            assertEquals(right[row], ((RelativeLayout.LayoutParams) icon.getLayoutParams())
                    .getRules()[RelativeLayout.ALIGN_PARENT_RIGHT] != 0);
            // the minute stands beside the icon and the name beside the minute, on the row's side
            ViewGroup eventRow = (ViewGroup) events.getChildAt(row);
            int beside = right[row] ? RelativeLayout.LEFT_OF : RelativeLayout.RIGHT_OF;
            // The rule's value is the id of the anchor view, so each row's icon and minute need
            // distinct ids for this to hold.
            for (int part = 1; part < 3; part++) {
                assertEquals(eventRow.getChildAt(part - 1).getId(), ((RelativeLayout.LayoutParams) eventRow.getChildAt(part)
                        .getLayoutParams()).getRules()[beside]);
            }
        }

        // Each official is shown with the role in parentheses, in this fixed order.
        assertEquals(Arrays.asList("R. Evans (Referee)", "A. Kerr (Assistant 1)", "L. Moss (Assistant 2)",
                "S. Dunn (Fourth official)"), texts(a.findViewById(R.id.match_referees)));
        List<String> lineup = texts(a.findViewById(R.id.match_lineup));
        // 36 texts in all. The first six are an empty text, the two managers tagged (Mgr), another
        // empty text and two names.
        assertEquals(36, lineup.size());
        assertEquals(Arrays.asList("", "P. Ward (Mgr)", "J. Smith (Mgr)", "", "G. Fletcher", "F. Oakes"), lineup.subList(0, 6));
        List<String> substitutes = texts(a.findViewById(R.id.match_substitutes));
        assertEquals(15, substitutes.size());
        assertEquals(Arrays.asList("", "O. Finch", "F. Lowe"), substitutes.subList(0, 3));
        for (int label : new int[]{R.id.match_referees_label, R.id.match_lineupe_label, R.id.match_substitutes_label}) {
            assertEquals(View.VISIBLE, shown(a, label));
        }

        assertEquals("Premier Highlights", text(a, R.id.youtube_channel));
        a.findViewById(R.id.video_button).performClick();
        // The video button starts an intent whose data is the vnd.youtube scheme followed by the
        // video id.
        assertEquals("vnd.youtube:abc123XYZ", shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void eachMatchStateShowsItsOwnHeader() throws Exception {
        // Match 105 shows a second number in parentheses beside each side's score.
        assertEquals("1 (4) - (3) 1", text(open(105, "matches").get(), R.id.match_date_or_results));

        MatchDetailsActivity awarded = open(106, "matches").get();
        // An awarded match keeps the stats view, and a missing possession value shows as "-".
        assertEquals("Victory awarded to\nFenwick Wanderers", text(awarded, R.id.match_date_or_results));
        assertEquals(View.VISIBLE, shown(awarded, R.id.match_stats_view));
        assertEquals("-", text(awarded, R.id.posesion_a));

        MatchDetailsActivity live = open(108, "matches").get();
        assertEquals("1 - 0", text(live, R.id.match_date_or_results));
        assertTrue(text(live, R.id.match_progress_or_jornada).startsWith("1st half"));
        // A live match shows the score, a progress text with an animation attached, and no stats.
        assertNotNull(live.findViewById(R.id.match_progress_or_jornada).getAnimation());
        assertEquals(View.GONE, shown(live, R.id.match_stats_view));

        MatchDetailsActivity postponed = open(107, "matches").get();
        assertEquals("Postponed", text(postponed, R.id.match_progress_or_jornada));
        assertTrue(text(postponed, R.id.match_date_or_results).contains("2/10 "));

        // Before kickoff: date, week and season, the TV line for this region, and the season
        // comparison from the standings (Bramley Rovers against Ashford Athletic).
        MatchDetailsActivity scheduled = open(111, "matches").get();
        assertTrue(text(scheduled, R.id.match_date_or_results).contains("8/21 "));
        // The season is matched by pattern, any four-digit year followed by two digits, so the
        // check does not depend on the current year.
        assertTrue(text(scheduled, R.id.match_progress_or_jornada).matches("Week 3 - Season \\d{4}-\\d\\d"));
        assertEquals("On TV: Sky Sports, BBC One", text(scheduled, R.id.match_televisoras));
        assertEquals(View.VISIBLE, shown(scheduled, R.id.match_televisoras));
        assertEquals(View.GONE, shown(scheduled, R.id.match_stats_view));
        assertEquals(View.VISIBLE, shown(scheduled, R.id.h2h_stats_view));
        assertEquals(Arrays.asList("0", "1", "1", "1", "2", "0", "9", "26", "6", "2"), Arrays.asList(
                text(scheduled, R.id.victories_a), text(scheduled, R.id.victories_b), text(scheduled, R.id.draws_a),
                text(scheduled, R.id.draws_b), text(scheduled, R.id.lost_a), text(scheduled, R.id.lost_b),
                text(scheduled, R.id.h2h_tiros_a), text(scheduled, R.id.h2h_tiros_b),
                text(scheduled, R.id.goals_against_a), text(scheduled, R.id.goals_against_b)));

        // A placeholder side has no team: its text loses the "(L..)" tag and there is no comparison.
        MatchDetailsActivity placeholder = open(112, "matches").get();
        // The trailing space is left where the "(L..)" tag was removed.
        assertEquals("Winner ", text(placeholder, R.id.team_b_name));
        assertEquals(View.GONE, shown(placeholder, R.id.h2h_stats_view));

        // The minute of play counts from the state's start in the league's time: 12 minutes into
        // the second half reads '57; past 110 minutes no minute is shown.
        SimpleDateFormat london = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        london.setTimeZone(TimeZone.getTimeZone("Europe/London"));
        long now = System.currentTimeMillis();
        String match = "{\"jornada\": 1, \"team_a\": \"ash\", \"team_b\": \"bra\", ";
        // Match 201's state began 750 000 ms earlier, 12.5 minutes, which floors to 12 and reads
        // '57. Match 202's began 7 200 000 ms earlier, 120 minutes, past the 110-minute limit, so
        // only its state text shows.
        Files.write(folder.getRoot().toPath().resolve("11.json"), ("{\"teams\": [{\"teamId\": 1, \"abbr\": \"ash\"},"
                + " {\"teamId\": 2, \"abbr\": \"bra\"}], \"matches\": ["
                + match + "\"match_id\": 201, \"inProgress\": 6, \"statusDateTime\": \"" + london.format(now - 750_000) + "\"}, "
                + match + "\"match_id\": 202, \"inProgress\": 4, \"statusDateTime\": \"" + london.format(now - 7_200_000) + "\"}]}")
                .getBytes(StandardCharsets.UTF_8));
        try (DataServer server = TestSupport.serve(folder.getRoot().toPath())) {
            // 100 asks for every division. The wait stays inside the try, so the server is still
            // up until the update has ended.
            AppUtils.tryStartUpdate(TestSupport.app(), 100, false);
            TestSupport.waitFor(() -> !AppUtils.isUpdating(TestSupport.app()));
        }
        assertEquals("2nd half - '57", text(open(201, "matches").get(), R.id.match_progress_or_jornada));
        assertEquals("1st half", text(open(202, "matches").get(), R.id.match_progress_or_jornada));
    }

    /**
     * Possession is last, so Arrays.copyOf with length 7 takes every bar except it.
     */
    static final int[] MATCH_BARS = {R.id.tiros_bar, R.id.alarco_bar, R.id.corner_bar, R.id.offside_bar,
            R.id.faltas_bar, R.id.amarillas_bar, R.id.rojas_bar, R.id.posesion_bar};

    static void assertBars(Activity a, int children, int... bars) {
        for (int bar : bars) {
            // The failure message is the bar's resource name, so a failing check says which bar.
            assertEquals(a.getResources().getResourceEntryName(bar), children, ((ViewGroup) a.findViewById(bar)).getChildCount());
        }
    }

    static void assertWeights(Activity a, int bar, float... weights) {
        ViewGroup parts = a.findViewById(bar);
        for (int i = 0; i < weights.length; i++) {
            // Weights are compared within 0.001, since shares such as 14/23 are not exact in
            // float.
            assertEquals(weights[i], ((LinearLayout.LayoutParams) parts.getChildAt(i).getLayoutParams()).weight, 0.001);
        }
    }

    @Test
    public void statBarsKeepTheirSizeWhenRepopulated() {
        ActivityController<MatchDetailsActivity> finished = open(101, "matches");
        ActivityController<MatchDetailsActivity> noStats = open(104, "matches");
        ActivityController<MatchDetailsActivity> scheduled = open(111, "matches");
        for (int i = 0; i < 2; i++) {
            // Two extra repopulations per screen make the child counts grow if filling a bar adds
            // parts without removing the old ones.
            finished.pause().resume();
            noStats.pause().resume();
            scheduled.pause().resume();
        }
        assertBars(finished.get(), 2, MATCH_BARS);
        // Match 104 has no stats, so seven bars hold a single part while possession still splits
        // in two.
        assertBars(noStats.get(), 1, Arrays.copyOf(MATCH_BARS, 7));
        assertBars(noStats.get(), 2, R.id.posesion_bar);
        assertBars(scheduled.get(), 2, R.id.victories_a_bar, R.id.victories_b_bar, R.id.h2h_tiros_a_bar, R.id.h2h_rojas_b_bar);
        // Each side's share: shots 14 to 9, no red cards an even split; wins 0 and 1 of 3 games
        // played, a zero kept as a sliver.
        assertWeights(finished.get(), R.id.tiros_bar, 14f / 23, 9f / 23);
        assertWeights(finished.get(), R.id.rojas_bar, 0.5f, 0.5f);
        assertWeights(scheduled.get(), R.id.victories_a_bar, 0.95f, 0.05f);
        assertWeights(scheduled.get(), R.id.victories_b_bar, 1f / 3, 2f / 3);
    }

    @Test
    public void refreshRepopulatesWhenTheUpdateEnds() throws Exception {
        MatchDetailsActivity a = open(107, "matches").get();
        MatchDetailsActivity finished = open(101, "matches").get();
        assertEquals("Postponed", text(a, R.id.match_progress_or_jornada));
        // The sample league with match 107 (postponed) given a score, and no events or lineups.
        String sample = new String(Files.readAllBytes(TestSupport.SAMPLE.resolve("11.json")), StandardCharsets.UTF_8);
        // The replacement only works if the sample contains this exact text. If it does not, match
        // 107 keeps its score and the wait below runs out.
        JSONObject changed = new JSONObject(sample.replace("\"inProgress\": 9, \"goals_a\": 0", "\"inProgress\": 9, \"goals_a\": 1"));
        // Events and lineups are removed as top-level keys, so after the update no match has any.
        changed.remove("events");
        changed.remove("lineups");
        Files.write(folder.getRoot().toPath().resolve("11.json"), changed.toString().getBytes(StandardCharsets.UTF_8));
        try (DataServer server = TestSupport.serve(folder.getRoot().toPath())) {
            View refresh = a.findViewById(R.id.lastUpdateRefreshView);
            refresh.performClick();
            // The refresh button stays disabled while the update runs and is enabled again once
            // the screen has been repopulated.
            assertFalse(refresh.isEnabled());
            TestSupport.waitFor(() -> text(a, R.id.match_progress_or_jornada).equals("Postponed\n1 - 0"));
            assertTrue(refresh.isEnabled());
            // Rows that the update removed leave the other open screen too.
            for (int rows : new int[]{R.id.match_events, R.id.match_referees, R.id.match_lineup, R.id.match_substitutes}) {
                // Match 101's screen was not refreshed by hand, yet its event, official, lineup
                // and substitute rows must all be gone.
                assertEquals(0, ((ViewGroup) finished.findViewById(rows)).getChildCount());
            }
        }
    }

    /**
     * The first ImageButton child of the toolbar is taken as the navigation arrow. An
     * AssertionError is thrown if the toolbar has none.
     */
    static ImageButton navigationButton(Activity a) {
        Toolbar toolbar = a.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) return (ImageButton) toolbar.getChildAt(i);
        }
        throw new AssertionError("no navigation button");
    }

    @Test
    public void backArrowReturnsToTheListAndMissingDataLeavesTheScreen() {
        MatchDetailsActivity fromMatches = open(101, "matches").get();
        navigationButton(fromMatches).performClick();
        Intent back = shadowOf(fromMatches).getNextStartedActivity();
        assertEquals(MatchesActivity.class.getName(), back.getComponent().getClassName());
        // The list gets back its division, its teamOrWeek and its scroll position of 250.
        assertEquals(11, back.getIntExtra("division", 0));
        assertEquals(2L, back.getLongExtra("teamOrWeek", 0));
        assertEquals(250, back.getIntExtra("yPosition", 0));

        MatchDetailsActivity fromMulti = open(101, "multiLeague").get();
        navigationButton(fromMulti).performClick();
        back = shadowOf(fromMulti).getNextStartedActivity();
        assertEquals(MatchesMultiLeague.class.getName(), back.getComponent().getClassName());
        // From the multi-league parent, the back arrow opens MatchesMultiLeague with division 1
        // instead of 11, while teamOrWeek still passes through.
        assertEquals(1, back.getIntExtra("division", 0));
        assertEquals(2L, back.getLongExtra("teamOrWeek", 0));

        // Without a match id the screen sends the user to the division's list and closes.
        Intent noMatch = new Intent(TestSupport.app(), MatchDetailsActivity.class).putExtra("parent", "matches").putExtra("division", 11);
        MatchDetailsActivity lost = Robolectric.buildActivity(MatchDetailsActivity.class, noMatch).setup().get();
        back = shadowOf(lost).getNextStartedActivity();
        assertEquals(MatchesActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(11, back.getIntExtra("division", 0));
        assertTrue(lost.isFinishing());

        // Without match data it opens the start screen, which loads it, and closes.
        try (MatchDatabase database = new MatchDatabase(TestSupport.app())) {
            database.clearDownloadedData();
        }
        MatchDetailsActivity empty = open(101, "matches").get();
        assertEquals(SplashscreenActivity.class.getName(), shadowOf(empty).getNextStartedActivity().getComponent().getClassName());
        assertTrue(empty.isFinishing());
    }
}
