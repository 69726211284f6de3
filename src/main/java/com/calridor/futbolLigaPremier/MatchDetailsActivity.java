/*
 * Shows the full detail screen for one match. It reads the match row, both teams' season
 * standings, the event timeline and the lineup from MatchDatabase, and builds the score, logos,
 * stat bars, events, lineups and officials, mostly as views created in code. onCreate reads the
 * intent extras and wires the toolbar, the last-update banner, the drawer and the bottom buttons.
 * onResume opens the data, decides the in-progress flag and calls populateMatchDetails, and
 * onDivisionChanged calls it again on the UI thread. The cursor and database fields are shared:
 * populateMatchDetails closes them in its finally block and onPause closes them again. barShown is
 * shared by the scroll listener and dispatchTouchEvent so that the banner slide is not restarted
 * on every event.
 */
package com.calridor.futbolLigaPremier;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import util.DivisionListener;
import util.StringLocalizer;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class MatchDetailsActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, DivisionListener {

    /**
     * Kept as a field so the lambdas and helpers can pass it where a Context is needed, or cast it
     * to Activity for AppUtils.overrideTransition.
     */
    private final Context context = this;
    /**
     * One cursor field is reused for four queries in turn: match details, team A standings, match
     * events and lineup. Each result is closed before the next query is assigned, and the finally
     * block and onPause close whatever is left.
     */
    private Cursor matchCursor = null;
    /**
     * Holds team B's standings row while matchCursor holds team A's, so the two rows can be read
     * side by side for the comparison bars.
     */
    private Cursor h2hCursor   = null;
    /**
     * Read from the "matchID" extra. A missing value (-1) sends the user back to a list in
     * onCreate. It is also used for the group-label cutoff below 621 and to build the notification
     * id that is cancelled.
     */
    private int matchId;
    /**
     * Taken from the intent and put unchanged into the return intent in navigateBack. It is never
     * read on this screen.
     */
    private long teamOrWeek;
    /**
     * Scroll offset of the list that opened this screen, sent back as "yPosition" so that list can
     * restore it.
     */
    private int scrollPosition;
    /**
     * Division code used for every query, logo lookup and toolbar colour. onResume replaces a
     * value below 1 with the saved or default division, and navigateBack sends division % 10 when
     * returning to the multi-league list.
     */
    private int division;
    /**
     * "multiLeague" or "matches" select their list activities. Any other value returns to
     * ForecastsActivity in navigateBack, but onSettingsClicked sends it on as "matches".
     */
    private String parent;
    /**
     * Refreshed in each onResume, before populateMatchDetails, which uses it to choose month-first
     * or day-first order for the last-update timestamp.
     */
    private boolean monthFirst;
    /**
     * Created again in each onResume and in each populateMatchDetails call, which opens it and
     * closes it in its finally block.
     */
    private MatchDatabase database = null;
    /**
     * Set by onResume when an update is due or running, and by a successful refresh click. It is
     * cleared by onResume and by onDivisionChanged. While it is true, populateMatchDetails keeps
     * the spinning icon and the in-progress backgrounds and skips the freshness colouring.
     */
    private boolean updateInProgress = false;
    private LinearLayout updateBar;
    /**
     * Its width is the distance the banner slides sideways when hidden, in both onScrollChanged
     * and dispatchTouchEvent.
     */
    private LinearLayout lastUpdateTextHolder;
    /**
     * Starts true, matching the banner's initial translation of 0. Each slide flips it, so a slide
     * animation is started only when the scroll position crosses 50 pixels and not on every scroll
     * event.
     */
    private boolean barShown = true;


    // ── Private helpers ────────────────────────────────────────────────────────

    /**
     * Draws two side-by-side horizontal bars whose widths are proportional to
     * each team's value relative to {@code total}.
     *
     * @param total   scale of the bars (the largest value being compared)
     * @param valueA  team A value
     * @param valueB  team B value
     * @param barIdA  {@code R.id.*} of the LinearLayout that holds team A's bar
     * @param barIdB  {@code R.id.*} of the LinearLayout that holds team B's bar
     */
    private void buildStatBar(float total, int valueA, int valueB, int barIdA, int barIdB) {
        // A zero value still gets a 0.05 sliver so the bar stays visible. For example, with total
        // 12 and valueA 6, fracA is 0.5. The filler then takes weight 0.5 and the green segment
        // weight 0.5, so each bar's weights add up to 1.
        float fracA = valueA == 0 ? 0.05f : valueA / total;
        LinearLayout barA = findViewById(barIdA);
        // Clearing first lets populateMatchDetails run again, after a resume or a division change,
        // without stacking old segments in front of new ones.
        barA.removeAllViews();

        // The filler is added before the green segment, so team A's coloured part sits at the
        // right end of its container.
        LinearLayout filler = new LinearLayout(this);
        filler.setLayoutParams(new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, 1 - fracA));
        filler.setOrientation(LinearLayout.HORIZONTAL);
        barA.addView(filler);

        LinearLayout ratioA = new LinearLayout(this);
        ratioA.setLayoutParams(new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, fracA));
        ratioA.setOrientation(LinearLayout.HORIZONTAL);
        ratioA.setBackgroundResource(R.color.brightGreen);
        barA.addView(ratioA);

        // Team B uses the same rule as team A: a zero value gives 0.05, otherwise the value
        // divided by the shared total.
        float fracB = valueB == 0 ? 0.05f : valueB / total;
        LinearLayout barB = findViewById(barIdB);
        barB.removeAllViews();

        // The order here is the reverse of team A's: the blue segment goes first and the filler
        // after it, so B's coloured part sits at the left end of its container.
        LinearLayout ratioB = new LinearLayout(this);
        ratioB.setLayoutParams(new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, fracB));
        ratioB.setOrientation(LinearLayout.HORIZONTAL);
        ratioB.setBackgroundResource(R.color.brightBlue);
        barB.addView(ratioB);

        LinearLayout filler2 = new LinearLayout(this);
        filler2.setLayoutParams(new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, 1 - fracB));
        filler2.setOrientation(LinearLayout.HORIZONTAL);
        barB.addView(filler2);
    }

    /**
     * Navigates back to the appropriate list activity (Matches, MatchesMultiLeague,
     * or Forecasts), restoring the previous scroll position.
     */
    private void navigateBack(View v) {
        // Picks the return target from parent and gives the list back the position, teamOrWeek and
        // scroll offset this screen was opened with.
        int position;
        Intent matchesView;
        if (this.parent.equalsIgnoreCase("multiLeague")) {
            matchesView = new Intent(this, MatchesMultiLeague.class);
            // The multi-league list receives only the last digit of the division. For example,
            // division 21 is sent as position 1. Single-league lists receive the full division.
            position = this.division % 10;
        } else {
            if (this.parent.equalsIgnoreCase("matches")) {
                matchesView = new Intent(this, MatchesActivity.class);
            } else {
                matchesView = new Intent(this, ForecastsActivity.class);
            }
            position = this.division;
        }
        matchesView.putExtra("division", position);
        // putExtra returns the intent, so the two extras are chained on one call. They are the
        // values this screen read from its own intent in onCreate.
        matchesView.putExtra("teamOrWeek", this.teamOrWeek).putExtra("yPosition", scrollPosition);
        startActivity(matchesView);
        // Runs after startActivity so the slide-in-from-left animation applies to this transition.
        // This screen is not finished here.
        AppUtils.overrideTransition((Activity) context, R.anim.move_in_from_left, R.anim.move_out_to_right);
    }

    /** Initiates a manual data update (triggered by the refresh button). */
    private void onRefreshClicked(LinearLayout lastUpdateRefreshView, ImageView lastUpdateRefreshImage, View v) {
        // The UI changes only when tryStartUpdate returns true. The refresh view is disabled so it
        // cannot be clicked again. The spinner and in-progress backgrounds stay until
        // populateMatchDetails runs with updateInProgress false, after the next onResume or
        // onDivisionChanged.
        if (AppUtils.tryStartUpdate(context, 100, false)) {
            updateInProgress = true;
            lastUpdateTextHolder.setBackgroundResource(R.drawable.lastupdate_inprogressstatus);
            lastUpdateRefreshView.setBackgroundResource(R.drawable.updatebutton_inprogressstatus);
            lastUpdateRefreshImage.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rotate));
            lastUpdateRefreshView.setEnabled(false);
        }
    }

    /**
     * Slides the update bar aside once the user has scrolled past 50 pixels,
     * and slides it back when the user returns near the top.
     */
    private void onScrollChanged(View scrollView, int x, int y, int oldx, int oldy) {
        // The 50-pixel threshold is strict on both sides, so a scroll position of exactly 50
        // changes nothing. Sliding the banner by lastUpdateTextHolder's width moves it sideways,
        // and a slide back to 0 restores it. This listener is registered only on API 23 and above;
        // older versions use dispatchTouchEvent.
        if (barShown && y > 50) {
            barShown = false;
            ObjectAnimator closeBar = ObjectAnimator.ofFloat(updateBar, "TranslationX", lastUpdateTextHolder.getWidth());
            closeBar.setDuration(700);
            closeBar.start();
        } else if (!barShown && y < 50) {
            barShown = true;
            ObjectAnimator openBar = ObjectAnimator.ofFloat(updateBar, "TranslationX", 0);
            openBar.setDuration(700);
            openBar.start();
        }
    }

    /** Opens SettingsActivity, preserving the originating screen so the user can return. */
    private void onSettingsClicked(View v) {
        Intent settingsView = new Intent(context, SettingsActivity.class);
        // Only "multiLeague" is passed through unchanged. "matches", the forecasts parent and any
        // other value all reach SettingsActivity as "matches".
        if (this.parent.equalsIgnoreCase("multiLeague")) {
            settingsView.putExtra("parent", "multiLeague");
        } else {
            settingsView.putExtra("parent", "matches");
        }
        startActivity(settingsView);
        AppUtils.overrideTransition((Activity) context, R.anim.move_in_from_right, R.anim.move_out_to_left);
    }

    /** Requests a database update and closes the navigation drawer. */
    private void onUpdateDbClicked(View v) {
        // The result of tryStartUpdate is not used, so unlike the refresh button this path does
        // not switch the banner to its in-progress look. The drawer closes either way.
        AppUtils.tryStartUpdate(context, 100, true);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawers();
    }

    /**
     * Opens a YouTube video by its video ID.  Attempts to open in the YouTube app
     * (using the {@code vnd.youtube:} scheme) first; falls back to the browser
     * URL ({@code https://youtu.be/}) if that fails.
     */
    private void openYoutube(String videoID, View v) {

        // Tries to open youtube app, if not installed opens URL from browser

        try {
            // startActivity throws ActivityNotFoundException when no app handles the vnd.youtube
            // scheme. The catch then tries the https form, and if that also throws, a long toast
            // shows errorPlayingYoutube.
            Uri appUri = Uri.parse("vnd.youtube:" + videoID);
            startActivity(new Intent(Intent.ACTION_VIEW, appUri));
        } catch (Exception ex) {
            try {
                Uri navUri = Uri.parse("https://youtu.be/" + videoID);
                startActivity(new Intent(Intent.ACTION_VIEW, navUri));
            } catch (Exception ex2) {
                Toast.makeText(this, getResources().getString(R.string.errorPlayingYoutube),    Toast.LENGTH_LONG).show();
            }
        }
    }

    /** Populates the activity with data from the database. */
    private void populateMatchDetails() {
        // showNames decides whether team names are shown next to the logos. usesAggregate allows
        // win, draw and loss position logos once the match is decided.
        final boolean    showNames     = AppUtils.isOptionSwitchOn(this, this.division);
        final boolean    usesAggregate = AppUtils.isResultLogosEnabled(this, this.division);
        SimpleDateFormat longDate;

        // With month first, 7 March at 20:30 formats as "3/07 8:30 PM", otherwise as "07/3 8:30
        // PM". Locale.ENGLISH keeps the AM/PM marker in English whatever the device language.
        if (monthFirst) longDate = new SimpleDateFormat("M/dd h:mm a", Locale.ENGLISH);
        else            longDate = new SimpleDateFormat("dd/M h:mm a", Locale.ENGLISH);


        // The whole body is in one try block. Any exception, such as a missing column or a null
        // string, is logged and skips every section after the failing line, which keeps its views
        // as they were. The finally block still closes both cursors and the database.
        try {

            // Update date and time of last update

            TextView lastUpdateDate = (TextView)  this.findViewById(R.id.lastUpdateDate);
            // Stays null when no last update is stored. The date text is then left unchanged and
            // the freshness colouring at the end is skipped.
            Calendar lastUpdate     = null;
            LinearLayout lastUpdateRefreshView = (LinearLayout)  this.findViewById(R.id.lastUpdateRefreshView);
            ImageView lastUpdateRefreshImage = (ImageView)  this.findViewById(R.id.lastUpdateRefreshImage);
            // Any value of 0 or less counts as "no update yet".
            long update = AppUtils.getLastUpdateMillis(this, this.division);

            if (update > 0) {
                lastUpdate = Calendar.getInstance();
                lastUpdate.setTimeInMillis(update);
                lastUpdateDate.setText(AppUtils.getDayName(this, lastUpdate.get(Calendar.DAY_OF_WEEK), true)+
                        " "+longDate.format(lastUpdate.getTime()));
            }
            // Only the in-progress branch sets backgrounds here. When not in progress, the good or
            // warning backgrounds are chosen at the end of the method, once matchUnderway is
            // known.
            if (updateInProgress) {
                lastUpdateRefreshImage.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate));
                lastUpdateTextHolder.setBackgroundResource(R.drawable.lastupdate_inprogressstatus);
                lastUpdateRefreshView.setBackgroundResource(R.drawable.updatebutton_inprogressstatus);
                lastUpdateRefreshView.setEnabled(false);
            } else {
                lastUpdateRefreshImage.clearAnimation();
                lastUpdateRefreshView.setEnabled(true);
            }


            // Header

            database = new MatchDatabase(this);
            // A fresh MatchDatabase is built and opened on every call and closed in finally. The
            // instance created in onResume is replaced here.
            database.open();
            // If no row comes back, the header block is skipped and matchStatus, teamAID and
            // teamBID keep their zero defaults. The standings comparison below then does not run,
            // because it needs both ids above 0.
            matchCursor = database.getMatchDetails(this.matchId, this.division);
            String tv    = "";
            // Set only for undecided active statuses. It shortens the freshness window from 120 to
            // 5 minutes in the final banner colouring.
            boolean matchUnderway = false;
            // Stays empty when no match row is found. Every event is then placed on team B's side,
            // since no team value equals "".
            String teamAKey = "";
            int matchStatus = 0;
            int teamAID = 0;
            int teamBID = 0;

            if (matchCursor != null && matchCursor.moveToFirst()) {

                // getColumnIndex returns -1 for a column the query did not produce. The get call
                // that then uses that index fails and ends population in the catch block.
                int index = matchCursor.getColumnIndex("dateandtime");
                int itv = matchCursor.getColumnIndex("TVchn");
                int ijornadaDetails = matchCursor.getColumnIndex("jornadaDetails");
                int igrp = matchCursor.getColumnIndex("grpDeCopa");
                int iteama = matchCursor.getColumnIndex("team_a");
                int iteamaID = matchCursor.getColumnIndex("teamAID");
                int iteamb = matchCursor.getColumnIndex("team_b");
                int iteambID = matchCursor.getColumnIndex("teamBID");
                int inamea = matchCursor.getColumnIndex("nameA");
                int inameb = matchCursor.getColumnIndex("nameB");
                int igoalsa = matchCursor.getColumnIndex("goals_a");
                int igoalsb = matchCursor.getColumnIndex("goals_b");
                int ipenalesa = matchCursor.getColumnIndex("penales_a");
                int ipenalesb = matchCursor.getColumnIndex("penales_b");
                int iamarilla_a = matchCursor.getColumnIndex("amarillas_a");
                int iamarilla_b = matchCursor.getColumnIndex("amarillas_b");
                int irojas_a = matchCursor.getColumnIndex("rojas_a");
                int irojas_b = matchCursor.getColumnIndex("rojas_b");
                int iesquina_a = matchCursor.getColumnIndex("esquina_a");
                int iesquina_b = matchCursor.getColumnIndex("esquina_b");
                int itiros_a = matchCursor.getColumnIndex("tiros_a");
                int itiros_b = matchCursor.getColumnIndex("tiros_b");
                int ial_arco_a = matchCursor.getColumnIndex("al_arco_a");
                int ial_arco_b = matchCursor.getColumnIndex("al_arco_b");
                int ioffside_a = matchCursor.getColumnIndex("offside_a");
                int ioffside_b = matchCursor.getColumnIndex("offside_b");
                int ifaltas_a = matchCursor.getColumnIndex("faltas_a");
                int ifaltas_b = matchCursor.getColumnIndex("faltas_b");
                int iposecion_a = matchCursor.getColumnIndex("posecion_a");
                int iposecion_b = matchCursor.getColumnIndex("posecion_b");
                int istatus = matchCursor.getColumnIndex("inProgress");
                int istatusDateTime = matchCursor.getColumnIndex("statusDateTime");
                int iyoutubeURL = matchCursor.getColumnIndex("vURL");


                // Teams and goals

                teamAID = matchCursor.getInt(iteamaID);
                // The numeric team ids are kept outside the cursor block because the standings
                // query later needs them after this cursor is closed.
                teamBID = matchCursor.getInt(iteambID);
                String language = AppUtils.getLanguage(this);
                // The raw team_a key, not the display name, is what event rows are compared
                // against to decide which side an event belongs to.
                teamAKey = matchCursor.getString(iteama);

                // Used only in the four-part YouTube field, to choose between the two channel
                // pairs when no country-tagged pair matches.
                boolean spanishUi = (language.equalsIgnoreCase("es"));

                matchStatus = matchCursor.getInt(istatus);
                // Only statuses 2 and 12 count as decided. They show the stat panel and allow
                // position logos; other non-zero statuses other than 3 show the blinking status
                // line.
                boolean matchDecided = matchStatus == 2 || matchStatus == 12;

                int aLogo = 0;
                int bLogo = 0;
                // Goals and penalties are added for each side and compared. For example, 1 goal
                // and 4 penalties (5) against 1 goal and 3 penalties (4) gives aLogo 1 and bLogo
                // 3. Equal totals give 2 to both, and 0 means no position logo.
                if (usesAggregate && matchDecided) {
                    int agA = matchCursor.getInt(igoalsa) + matchCursor.getInt(ipenalesa);
                    int agB = matchCursor.getInt(igoalsb) + matchCursor.getInt(ipenalesb);
                    if (agA > agB) {
                        aLogo = 1;
                        bLogo = 3;
                    } else if (agA < agB) {
                        aLogo = 3;
                        bLogo = 1;
                    } else {
                        aLogo = 2;
                        bLogo = 2;
                    }
                }

                // Team A Logo and name

                ImageView team_a_img = (ImageView)  this.findViewById(R.id.team_a_img);
                // teamName, teamLogo and invalidImage are reused for team B, so team A's name must
                // be shown before they are overwritten.
                String teamName;
                int teamLogo;
                boolean invalidImage;
                // With no display name, the raw key is used as the name and invalidImage is forced
                // to true, so the name is always shown even if showNames is off.
                if (matchCursor.isNull(inamea)) {
                    teamName = matchCursor.getString(iteama);
                    teamLogo = AppUtils.getLogoRes(teamName, 2, this.division);
                    invalidImage = true;
                    // The first matching marker wins, so "(L7a" is checked only after the shorter
                    // codes. The greedy regex removes everything from the first "(L" through the
                    // last ")". For example, "XYZ (L5)" gets the level5 logo and the name "XYZ ".
                    if (teamName.contains("(L")) {
                        String levelKey = "";
                        if (      teamName.contains("(L3")) {
                            levelKey = "level3";
                        } else if (teamName.contains("(L4")) {
                            levelKey = "level4";
                        } else if (teamName.contains("(L5")) {
                            levelKey = "level5";
                        } else if (teamName.contains("(L6")) {
                            levelKey = "level6";
                        } else if (teamName.contains("(L7a")) {
                            levelKey = "level7a";
                        } else if (teamName.contains("(L7b")) {
                            levelKey = "level7b";
                        } else if (teamName.contains("(L7c")) {
                            levelKey = "level7c";
                        }
                        // If "(L" is present but no listed code follows it, the logo found for the
                        // full key is kept and only the name is trimmed.
                        if (!levelKey.isEmpty()) teamLogo = AppUtils.getLogoRes(levelKey, 2, this.division);
                        teamName = teamName.replaceFirst("\\(L.+\\)", "");
                    }
                } else {
                    teamName = matchCursor.getString(inamea);
                    if (91 == this.division) {
                        // Only division 91 passes the stored name through StringLocalizer. Other
                        // divisions show it as stored.
                        teamName = StringLocalizer.localizeTeamName(teamName, language);
                    }
                    // A position logo is chosen only when aLogo is positive, which requires
                    // usesAggregate and a decided match. Otherwise the standard logo is used, with
                    // the same argument 2 as the null-name path.
                    if (aLogo > 0) teamLogo = AppUtils.getPositionLogoRes(matchCursor.getString(iteama), aLogo, this.division);
                    else           teamLogo = AppUtils.getLogoRes(     matchCursor.getString(iteama), 2,     this.division);
                    // If the logo lookup falls back to unknown_logo, the name is shown so the team
                    // can still be identified.
                    invalidImage = (teamLogo == R.drawable.unknown_logo);
                }
                team_a_img.setImageResource(teamLogo);

                TextView teamNameA = (TextView)  this.findViewById(R.id.team_a_name);
                if (showNames || invalidImage) {
                    // The stored text "TBD", in any letter case, is replaced by the localized tbd
                    // string. When names are off and the logo is valid, the view is removed from
                    // layout with GONE rather than left blank.
                    teamNameA.setText(teamName.equalsIgnoreCase("TBD") ? getResources().getString(R.string.tbd) : teamName);
                } else {
                    teamNameA.setVisibility(View.GONE);
                }

                // Team B Logo and name

                ImageView team_b_img = (ImageView)  this.findViewById(R.id.team_b_img);
                // Same steps as for team A, applied to team_b, nameB and bLogo.
                if (matchCursor.isNull(inameb)) {
                    teamName = matchCursor.getString(iteamb);
                    teamLogo = AppUtils.getLogoRes(teamName, 2, this.division);
                    invalidImage = true;
                    if (teamName.contains("(L")) {
                        String levelKey = "";
                        if (      teamName.contains("(L3")) {
                            levelKey = "level3";
                        } else if (teamName.contains("(L4")) {
                            levelKey = "level4";
                        } else if (teamName.contains("(L5")) {
                            levelKey = "level5";
                        } else if (teamName.contains("(L6")) {
                            levelKey = "level6";
                        } else if (teamName.contains("(L7a")) {
                            levelKey = "level7a";
                        } else if (teamName.contains("(L7b")) {
                            levelKey = "level7b";
                        } else if (teamName.contains("(L7c")) {
                            levelKey = "level7c";
                        }
                        if (!levelKey.isEmpty()) teamLogo = AppUtils.getLogoRes(levelKey, 2, this.division);
                        teamName = teamName.replaceFirst("\\(L.+\\)", "");
                    }
                } else {
                    teamName = matchCursor.getString(inameb);
                    if (91 == this.division) {
                        teamName = StringLocalizer.localizeTeamName(teamName, language);
                    }
                    if (bLogo > 0) teamLogo = AppUtils.getPositionLogoRes(matchCursor.getString(iteamb), bLogo, this.division);
                    else           teamLogo = AppUtils.getLogoRes(     matchCursor.getString(iteamb), 2,     this.division);
                    invalidImage = (teamLogo == R.drawable.unknown_logo);
                }
                team_b_img.setImageResource(teamLogo);

                TextView teamNameB = (TextView)  this.findViewById(R.id.team_b_name);
                if (showNames || invalidImage) {
                    teamNameB.setText(teamName.equalsIgnoreCase("TBD") ? getResources().getString(R.string.tbd) : teamName);
                } else {
                    teamNameB.setVisibility(View.GONE);
                }

                // Group

                int ordinalCopa = 0;
                // The group label appears only for divisions 91 and 81 with matchId below 621.
                // Ordinals 1 to 26 become letters: 3 gives 'A' + 2, so the label reads the group
                // string followed by "C". A value of 0 or 27 and above is printed as a number.
                if ((this.division == 91 || this.division == 81) && this.matchId < 621) {
                    ordinalCopa = matchCursor.getInt(igrp);
                    String grupo;
                    if (ordinalCopa > 0 && ordinalCopa < 27) {
                        grupo = getResources().getString(R.string.group) + " " + (char) (ordinalCopa + 'A' - 1);
                    } else {
                        grupo = getResources().getString(R.string.group) + " " + ordinalCopa;
                    }
                    TextView matchgrupo = (TextView)  this.findViewById(R.id.match_group);
                    matchgrupo.setVisibility(View.VISIBLE);
                    matchgrupo.setText(grupo);
                }

                // Score and match date, or score and match progress, depending on match status

                String resultados = " ";
                // Statuses 0 and 3 go to the else branch, which shows round, date and TV channels.
                // Every other status shows a score or the text for that status.
                if (matchStatus != 0 &&
                    matchStatus != 3) {

                    TextView matchprogressorjornada = (TextView)  this.findViewById(R.id.match_date_or_results);

                    String resultTextActive;

                    // For status 12 the side named is A when A has more penalties or more goals,
                    // otherwise B. Goals 0-0 with penalties 0-0 therefore names B.
                    // resultTextActive is then cleared so no score is reused later.
                    if (matchStatus == 12) {
                        String breakLine = "\n";
                        resultTextActive = getResources().getString(R.string.victoryAwardedTo)+breakLine;
                        if (matchCursor.getInt(ipenalesa) > matchCursor.getInt(ipenalesb) ||
                                matchCursor.getInt(igoalsa)   > matchCursor.getInt(igoalsb)) {
                                    resultTextActive = resultTextActive + matchCursor.getString(inamea);
                        } else {
                                    resultTextActive = resultTextActive + matchCursor.getString(inameb);
                        }

                        matchprogressorjornada.setText(resultTextActive);
                        resultTextActive = "";
                    } else {
                        // Penalties are shown in brackets only when either side has more than 0.
                        // For example, goals 2-2 with penalties 4-3 gives "2 (4) - (3) 2", and
                        // without penalties "2 - 2".
                        if (matchCursor.getInt(ipenalesa) > 0 || matchCursor.getInt(ipenalesb) > 0)
                                    resultTextActive = matchCursor.getString(igoalsa)+" ("+matchCursor.getString(ipenalesa)+") - "+"("+matchCursor.getString(ipenalesb)+") "+matchCursor.getString(igoalsb);
                        else        resultTextActive = matchCursor.getString(igoalsa)+" - "+matchCursor.getString(igoalsb);

                        // Status 9 puts the match date in the score slot. The score itself goes to
                        // the status line below, unless it is "0 - 0".
                        if (matchStatus == 9) {
                                    matchprogressorjornada.setText(AppUtils.formatMatchDate(this, matchCursor.getString(index), this.division, true));
                        } else {
                                    matchprogressorjornada.setText(resultTextActive);
                        }
                    }

                    // Update status

                    if (!matchDecided) {
                        // An undecided active match hides the stat panel. The blinking animation
                        // is attached to the status line further down.
                        Animation animation = AnimationUtils.loadAnimation(this, R.anim.blink);
                        findViewById(R.id.match_stats_view).setVisibility(View.GONE);

                        // For active matches, shows minute of play

                        String matchTime = "";
                        // The minute is computed only when division % 10 is 1. The elapsed time
                        // must be between 0 and 6,600,000 ms (110 minutes). For example, 20
                        // minutes after statusDateTime with status 6 gives 20 + 45 = 65, shown as
                        // " - '65". Status 7 adds 90, and any other status adds nothing.
                        if (1 == (this.division % 10)) {
                            Calendar matchstart = AppUtils.parseMatchDate(matchCursor.getString(istatusDateTime), true,
                                    AppUtils.getTimeZone(this.division));
                            Calendar now = Calendar.getInstance();
                            long elapsed = now.getTimeInMillis() - matchstart.getTimeInMillis();
                            if (elapsed >= 0 && elapsed < 6600000) {
                                long minutesPlayed = elapsed / 60000;
                                if (matchStatus == 6) minutesPlayed = minutesPlayed + 45;
                                if (matchStatus == 7) minutesPlayed = minutesPlayed + 90;
                                matchTime = " - '" + minutesPlayed;
                            }
                        }
                        // The variable now points to the status line view, not the score view it
                        // held above.
                        matchprogressorjornada = (TextView)  this.findViewById(R.id.match_progress_or_jornada);
                        matchprogressorjornada.setAnimation(animation);
                        // A status with no case here, such as 11, keeps whatever text the view
                        // already had, and the view is still made visible below.
                        switch (matchStatus) {
                            case  1: matchprogressorjornada.setText(getResources().getString(R.string.inProgress));
                                     break;
                            case  4: matchprogressorjornada.setText(getResources().getString(R.string.firstHalf) + matchTime);
                                     break;
                            case  5: matchprogressorjornada.setText(getResources().getString(R.string.halfTime));
                                     break;
                            case  6: matchprogressorjornada.setText(getResources().getString(R.string.secondHalf) + matchTime);
                                     break;
                            case  7: matchprogressorjornada.setText(getResources().getString(R.string.overtime) + matchTime);
                                     break;
                            case 8:  matchprogressorjornada.setText(getResources().getString(R.string.onHold));
                                     break;
                            case 9:  matchprogressorjornada.setText(getResources().getString(R.string.postponed)
                                             + (resultTextActive.contains("0 - 0") ? "" : "\n" + resultTextActive));
                                     break;
                            case 10: matchprogressorjornada.setText(getResources().getString(R.string.penaltyKicks));
                                     break;
                        }
                        matchprogressorjornada.setVisibility(View.VISIBLE);
                        // matchUnderway is set only for active statuses that are not yet decided. It
                        // narrows the freshness window at the end to 5 minutes.
                        matchUnderway = true;

                    } else {
                        // For a decided match the status line is hidden and its blink cleared,
                        // because an earlier call may have started it. The stat panel is shown
                        // with one proportional bar per statistic.
                        findViewById(R.id.match_progress_or_jornada).setVisibility(View.GONE);
                        findViewById(R.id.match_stats_view).setVisibility(View.VISIBLE);
                        findViewById(R.id.match_progress_or_jornada).clearAnimation();
                        LinearLayout team_img;
                        float    valA;
                        float    valB;
                        valA = matchCursor.getFloat(itiros_a);
                        valB = matchCursor.getFloat(itiros_b);
                        // Each side's share of the combined total is computed. Shots 6 and 2 give
                        // 0.75 and 0.25. Both zero gives 0.5 each, and a one-sided total is
                        // changed from 0 and 1 to 0.03 and 0.97 so the empty side still shows a
                        // sliver.
                        float fracA = (valA==0) ? 0 : valA/(valA+valB);
                        float fracB = (valB==0) ? 0 : valB/(valA+valB);
                        if (fracA==0 && fracB==0) {
                            fracA = 0.5f; fracB = 0.5f;
                        }
                        if (fracA==0 && fracB==1) {
                            fracA = 0.03f; fracB = 0.97f;
                        }
                        if (fracA==1 && fracB==0) {
                            fracA = 0.97f; fracB = 0.03f;
                        }

                        // The bar container is cleared before new segments are added, so a
                        // repeated populate call replaces the bars instead of adding to them.
                        LinearLayout amarillaBar = findViewById(R.id.tiros_bar); amarillaBar.removeAllViews();
                        TextView amarilla = findViewById(R.id.tiros_a);
                        // A stored value of -1 is shown as "-". Any other value is shown as the
                        // column's string.
                        amarilla.setText(     matchCursor.getInt(itiros_a)==-1 ? "-" : matchCursor.getString(itiros_a));
                        amarilla = findViewById(R.id.tiros_b);
                        amarilla.setText(     matchCursor.getInt(itiros_b)==-1 ? "-" : matchCursor.getString(itiros_b));

                        // Only team A's value is tested for -1. In that case one dark gray view
                        // fills the whole bar instead of the two coloured segments.
                        if (valA==-1) {
                            team_img = new LinearLayout(this);
                            team_img.setLayoutParams(new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                            team_img.setOrientation(LinearLayout.HORIZONTAL);
                            team_img.setBackgroundResource(R.color.darkGray);
                        } else {
                            team_img = new LinearLayout(this);
                            team_img.setLayoutParams(new LinearLayout.LayoutParams(
                                    0, LinearLayout.LayoutParams.MATCH_PARENT, fracA));
                            team_img.setOrientation(LinearLayout.HORIZONTAL);
                            team_img.setBackgroundResource(R.color.brightGreen);
                            amarillaBar.addView(team_img);

                            team_img = new LinearLayout(this);
                            team_img.setLayoutParams(new LinearLayout.LayoutParams(
                                    0, LinearLayout.LayoutParams.MATCH_PARENT, fracB));
                            team_img.setOrientation(LinearLayout.HORIZONTAL);
                            team_img.setBackgroundResource(R.color.brightBlue);
                        }
                        // Adds whichever view was created last: the full-width gray bar, or team
                        // B's blue segment after A's green one was added inside the else branch.
                        amarillaBar.addView(team_img);

                        // Same share, clamp, label and bar steps as for shots, applied to the
                        // al_arco columns and the alarco views.
                        valA = matchCursor.getFloat(ial_arco_a);
                        valB = matchCursor.getFloat(ial_arco_b);
                        fracA = (valA==0) ? 0 : valA/(valA+valB);
                        fracB = (valB==0) ? 0 : valB/(valA+valB);
                        if (fracA==0 && fracB==0) {
                            fracA = 0.5f; fracB = 0.5f;
                        }
                        if (fracA==0 && fracB==1) {
                            fracA = 0.03f; fracB = 0.97f;
                        }
                        if (fracA==1 && fracB==0) {
                            fracA = 0.97f; fracB = 0.03f;
                        }

                        amarillaBar = findViewById(R.id.alarco_bar); amarillaBar.removeAllViews();
                        amarilla = findViewById(R.id.alarco_a);
                        amarilla.setText(     matchCursor.getInt(ial_arco_a)==-1 ? "-" : matchCursor.getString(ial_arco_a));
                        amarilla = findViewById(R.id.alarco_b);
                        amarilla.setText(     matchCursor.getInt(ial_arco_b)==-1 ? "-" : matchCursor.getString(ial_arco_b));
                        if (valA==-1) {
                            team_img = new LinearLayout(this);
                            team_img.setLayoutParams(new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                            team_img.setOrientation(LinearLayout.HORIZONTAL);
                            team_img.setBackgroundResource(R.color.darkGray);

                        } else {
                            team_img = new LinearLayout(this);
                            team_img.setLayoutParams(new LinearLayout.LayoutParams(
                                    0, LinearLayout.LayoutParams.MATCH_PARENT, fracA));
                            team_img.setOrientation(LinearLayout.HORIZONTAL);
                            team_img.setBackgroundResource(R.color.brightGreen);
                            amarillaBar.addView(team_img);

                            team_img = new LinearLayout(this);
                            team_img.setLayoutParams(new LinearLayout.LayoutParams(
                                    0, LinearLayout.LayoutParams.MATCH_PARENT, fracB));
                            team_img.setOrientation(LinearLayout.HORIZONTAL);
                            team_img.setBackgroundResource(R.color.brightBlue);
                        }
                        amarillaBar.addView(team_img);

                        // The same pattern repeats for corners, using the esquina columns and the
                        // corner views.
                        valA = matchCursor.getFloat(iesquina_a);
                        valB = matchCursor.getFloat(iesquina_b);
                        fracA = (valA==0) ? 0 : valA/(valA+valB);
                        fracB = (valB==0) ? 0 : valB/(valA+valB);
                        if (fracA==0 && fracB==0) {
                            fracA = 0.5f; fracB = 0.5f;
                        }
                        if (fracA==0 && fracB==1) {
                            fracA = 0.03f; fracB = 0.97f;
                        }
                        if (fracA==1 && fracB==0) {
                            fracA = 0.97f; fracB = 0.03f;
                        }

                        amarillaBar = findViewById(R.id.corner_bar); amarillaBar.removeAllViews();
                        amarilla = findViewById(R.id.corner_a);
                        amarilla.setText(     matchCursor.getInt(iesquina_a)==-1 ? "-" : matchCursor.getString(iesquina_a));
                        amarilla = findViewById(R.id.corner_b);
                        amarilla.setText(     matchCursor.getInt(iesquina_b)==-1 ? "-" : matchCursor.getString(iesquina_b));
                        if (valA==-1) {
                            team_img = new LinearLayout(this);
                            team_img.setLayoutParams(new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                            team_img.setOrientation(LinearLayout.HORIZONTAL);
                            team_img.setBackgroundResource(R.color.darkGray);

                        } else {
                            team_img = new LinearLayout(this);
                            team_img.setLayoutParams(new LinearLayout.LayoutParams(
                                    0, LinearLayout.LayoutParams.MATCH_PARENT, fracA));
                            team_img.setOrientation(LinearLayout.HORIZONTAL);
                            team_img.setBackgroundResource(R.color.brightGreen);
                            amarillaBar.addView(team_img);

                            team_img = new LinearLayout(this);
                            team_img.setLayoutParams(new LinearLayout.LayoutParams(
                                    0, LinearLayout.LayoutParams.MATCH_PARENT, fracB));
                            team_img.setOrientation(LinearLayout.HORIZONTAL);
                            team_img.setBackgroundResource(R.color.brightBlue);
                        }
                        amarillaBar.addView(team_img);

                        // Offsides follow the same steps, with the offside columns and views.
                        valA = matchCursor.getFloat(ioffside_a);
                        valB = matchCursor.getFloat(ioffside_b);
                        fracA = (valA==0) ? 0 : valA/(valA+valB);
                        fracB = (valB==0) ? 0 : valB/(valA+valB);
                        if (fracA==0 && fracB==0) {
                            fracA = 0.5f; fracB = 0.5f;
                        }
                        if (fracA==0 && fracB==1) {
                            fracA = 0.03f; fracB = 0.97f;
                        }
                        if (fracA==1 && fracB==0) {
                            fracA = 0.97f; fracB = 0.03f;
                        }

                        amarillaBar = findViewById(R.id.offside_bar); amarillaBar.removeAllViews();
                        amarilla = findViewById(R.id.offside_a);
                        amarilla.setText(     matchCursor.getInt(ioffside_a)==-1 ? "-" : matchCursor.getString(ioffside_a));
                        amarilla = findViewById(R.id.offside_b);
                        amarilla.setText(     matchCursor.getInt(ioffside_b)==-1 ? "-" : matchCursor.getString(ioffside_b));
                        if (valA==-1) {
                            team_img = new LinearLayout(this);
                            team_img.setLayoutParams(new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                            team_img.setOrientation(LinearLayout.HORIZONTAL);
                            team_img.setBackgroundResource(R.color.darkGray);

                        } else {
                            team_img = new LinearLayout(this);
                            team_img.setLayoutParams(new LinearLayout.LayoutParams(
                                    0, LinearLayout.LayoutParams.MATCH_PARENT, fracA));
                            team_img.setOrientation(LinearLayout.HORIZONTAL);
                            team_img.setBackgroundResource(R.color.brightGreen);
                            amarillaBar.addView(team_img);

                            team_img = new LinearLayout(this);
                            team_img.setLayoutParams(new LinearLayout.LayoutParams(
                                    0, LinearLayout.LayoutParams.MATCH_PARENT, fracB));
                            team_img.setOrientation(LinearLayout.HORIZONTAL);
                            team_img.setBackgroundResource(R.color.brightBlue);
                        }
                        amarillaBar.addView(team_img);

                        // Fouls follow the same steps, with the faltas columns and views.
                        valA = matchCursor.getFloat(ifaltas_a);
                        valB = matchCursor.getFloat(ifaltas_b);
                        fracA = (valA==0) ? 0 : valA/(valA+valB);
                        fracB = (valB==0) ? 0 : valB/(valA+valB);
                        if (fracA==0 && fracB==0) {
                            fracA = 0.5f; fracB = 0.5f;
                        }
                        if (fracA==0 && fracB==1) {
                            fracA = 0.03f; fracB = 0.97f;
                        }
                        if (fracA==1 && fracB==0) {
                            fracA = 0.97f; fracB = 0.03f;
                        }

                        amarillaBar = findViewById(R.id.faltas_bar); amarillaBar.removeAllViews();
                        amarilla = findViewById(R.id.faltas_a);
                        amarilla.setText(     matchCursor.getInt(ifaltas_a)==-1 ? "-" : matchCursor.getString(ifaltas_a));
                        amarilla = findViewById(R.id.faltas_b);
                        amarilla.setText(     matchCursor.getInt(ifaltas_b)==-1 ? "-" : matchCursor.getString(ifaltas_b));
                        if (valA==-1) {
                            team_img = new LinearLayout(this);
                            team_img.setLayoutParams(new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                            team_img.setOrientation(LinearLayout.HORIZONTAL);
                            team_img.setBackgroundResource(R.color.darkGray);

                        } else {
                            team_img = new LinearLayout(this);
                            team_img.setLayoutParams(new LinearLayout.LayoutParams(
                                    0, LinearLayout.LayoutParams.MATCH_PARENT, fracA));
                            team_img.setOrientation(LinearLayout.HORIZONTAL);
                            team_img.setBackgroundResource(R.color.brightGreen);
                            amarillaBar.addView(team_img);

                            team_img = new LinearLayout(this);
                            team_img.setLayoutParams(new LinearLayout.LayoutParams(
                                    0, LinearLayout.LayoutParams.MATCH_PARENT, fracB));
                            team_img.setOrientation(LinearLayout.HORIZONTAL);
                            team_img.setBackgroundResource(R.color.brightBlue);
                        }
                        amarillaBar.addView(team_img);

                        // Yellow cards follow the same steps, with the amarillas columns and
                        // views.
                        valA = matchCursor.getFloat(iamarilla_a);
                        valB = matchCursor.getFloat(iamarilla_b);
                        fracA = (valA==0) ? 0 : valA/(valA+valB);
                        fracB = (valB==0) ? 0 : valB/(valA+valB);
                        if (fracA==0 && fracB==0) {
                            fracA = 0.5f; fracB = 0.5f;
                        }
                        if (fracA==0 && fracB==1) {
                            fracA = 0.03f; fracB = 0.97f;
                        }
                        if (fracA==1 && fracB==0) {
                            fracA = 0.97f; fracB = 0.03f;
                        }

                        amarillaBar = findViewById(R.id.amarillas_bar); amarillaBar.removeAllViews();
                        amarilla = findViewById(R.id.amarillas_a);
                        amarilla.setText(     matchCursor.getInt(iamarilla_a)==-1 ? "-" : matchCursor.getString(iamarilla_a));
                        amarilla = findViewById(R.id.amarillas_b);
                        amarilla.setText(     matchCursor.getInt(iamarilla_b)==-1 ? "-" : matchCursor.getString(iamarilla_b));
                        if (valA==-1) {
                            team_img = new LinearLayout(this);
                            team_img.setLayoutParams(new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                            team_img.setOrientation(LinearLayout.HORIZONTAL);
                            team_img.setBackgroundResource(R.color.darkGray);
                        } else {
                            team_img = new LinearLayout(this);
                            team_img.setLayoutParams(new LinearLayout.LayoutParams(
                                    0, LinearLayout.LayoutParams.MATCH_PARENT, fracA));
                            team_img.setOrientation(LinearLayout.HORIZONTAL);
                            team_img.setBackgroundResource(R.color.brightGreen);
                            amarillaBar.addView(team_img);

                            team_img = new LinearLayout(this);
                            team_img.setLayoutParams(new LinearLayout.LayoutParams(
                                    0, LinearLayout.LayoutParams.MATCH_PARENT, fracB));
                            team_img.setOrientation(LinearLayout.HORIZONTAL);
                            team_img.setBackgroundResource(R.color.brightBlue);
                        }
                        amarillaBar.addView(team_img);

                        // Red cards follow the same steps, with the rojas columns and views.
                        valA = matchCursor.getFloat(irojas_a);
                        valB = matchCursor.getFloat(irojas_b);
                        fracA = (valA==0) ? 0 : valA/(valA+valB);
                        fracB = (valB==0) ? 0 : valB/(valA+valB);
                        if (fracA==0 && fracB==0) {
                            fracA = 0.5f; fracB = 0.5f;
                        }
                        if (fracA==0 && fracB==1) {
                            fracA = 0.03f; fracB = 0.97f;
                        }
                        if (fracA==1 && fracB==0) {
                            fracA = 0.97f; fracB = 0.03f;
                        }

                        amarillaBar = findViewById(R.id.rojas_bar); amarillaBar.removeAllViews();
                        amarilla = findViewById(R.id.rojas_a);
                        amarilla.setText(     matchCursor.getInt(irojas_a)==-1 ? "-" : matchCursor.getString(irojas_a));
                        amarilla = findViewById(R.id.rojas_b);
                        amarilla.setText(     matchCursor.getInt(irojas_b)==-1 ? "-" : matchCursor.getString(irojas_b));
                        if (valA==-1) {
                            team_img = new LinearLayout(this);
                            team_img.setLayoutParams(new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                            team_img.setOrientation(LinearLayout.HORIZONTAL);
                            team_img.setBackgroundResource(R.color.darkGray);
                        } else {
                            team_img = new LinearLayout(this);
                            team_img.setLayoutParams(new LinearLayout.LayoutParams(
                                    0, LinearLayout.LayoutParams.MATCH_PARENT, fracA));
                            team_img.setOrientation(LinearLayout.HORIZONTAL);
                            team_img.setBackgroundResource(R.color.brightGreen);
                            amarillaBar.addView(team_img);

                            team_img = new LinearLayout(this);
                            team_img.setLayoutParams(new LinearLayout.LayoutParams(
                                    0, LinearLayout.LayoutParams.MATCH_PARENT, fracB));
                            team_img.setOrientation(LinearLayout.HORIZONTAL);
                            team_img.setBackgroundResource(R.color.brightBlue);
                        }
                        amarillaBar.addView(team_img);

                        // Possession uses the same share rule, so 60 and 40 give 0.6 and 0.4
                        // whatever the sum is. Its labels get a "%" suffix. Here each branch adds
                        // its own views, so nothing is added after the if.
                        valA = matchCursor.getFloat(iposecion_a);
                        valB = matchCursor.getFloat(iposecion_b);
                        fracA = (valA==0) ? 0 : valA/(valA+valB);
                        fracB = (valB==0) ? 0 : valB/(valA+valB);
                        if (fracA==0 && fracB==0) {
                            fracA = 0.5f; fracB = 0.5f;
                        }
                        if (fracA==0 && fracB==1) {
                            fracA = 0.03f; fracB = 0.97f;
                        }
                        if (fracA==1 && fracB==0) {
                            fracA = 0.97f; fracB = 0.03f;
                        }

                        amarillaBar = findViewById(R.id.posesion_bar); amarillaBar.removeAllViews();
                        amarilla = findViewById(R.id.posesion_a);
                        amarilla.setText(     matchCursor.getInt(iposecion_a)==-1 ? "-" : matchCursor.getString(iposecion_a)+"%");
                        amarilla = findViewById(R.id.posesion_b);
                        amarilla.setText(     matchCursor.getInt(iposecion_b)==-1 ? "-" : matchCursor.getString(iposecion_b)+"%");
                        if (valA==-1) {
                            team_img = new LinearLayout(this);
                            team_img.setLayoutParams(new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                            team_img.setOrientation(LinearLayout.HORIZONTAL);
                            team_img.setBackgroundResource(R.color.darkGray);
                            amarillaBar.addView(team_img);

                        } else {
                            team_img = new LinearLayout(this);
                            team_img.setLayoutParams(new LinearLayout.LayoutParams(
                                    0, LinearLayout.LayoutParams.MATCH_PARENT, fracA));
                            team_img.setOrientation(LinearLayout.HORIZONTAL);
                            team_img.setBackgroundResource(R.color.brightGreen);
                            amarillaBar.addView(team_img);

                            team_img = new LinearLayout(this);
                            team_img.setLayoutParams(new LinearLayout.LayoutParams(
                                    0, LinearLayout.LayoutParams.MATCH_PARENT, fracB));
                            team_img.setOrientation(LinearLayout.HORIZONTAL);
                            team_img.setBackgroundResource(R.color.brightBlue);
                            amarillaBar.addView(team_img);
                        }

                        // vURL holds comma-separated channel and video-id parts. Values of 5
                        // characters or fewer are ignored. Only 1, 2 or 4 parts are accepted, and
                        // 1 part is rejected for division 11, so a 3-part value shows no video
                        // button.
                        tv = matchCursor.getString(iyoutubeURL);
                        if (tv.length() > 5) {
                            String tc = "";
                            String vid = "";
                            String youtubeChan[] = tv.split(",");
                            if (youtubeChan.length == 2 || youtubeChan.length == 4 ||
                                    (youtubeChan.length == 1 && 11 != this.division)) {
                                if (youtubeChan.length == 1) {
                                    // With a single part, the whole field is the video id and the
                                    // channel label comes from the division alone. Divisions other
                                    // than 21, 31 and 41 leave tc empty, so the button stays
                                    // hidden.
                                    tc = (21 == this.division) ? "/Liga BBVA MX" :
                                            ((31 == this.division) ? "/LaLiga" :
                                             ((41 == this.division) ? "/Major League Soccer" : ""));
                                    vid = youtubeChan[0];

                                } else if (youtubeChan.length == 2) {
                                    // A channel tagged "(MX)" or "(US)" is offered only when
                                    // AppUtils.getPreferredCountry() matches. The tag is then removed and "/"
                                    // is prepended. An untagged channel is used as stored, for
                                    // every country.
                                    if (youtubeChan[0].contains("(MX)")) {
                                        // The two-part form gives one channel name and one video
                                        // id.
                                        if (AppUtils.getPreferredCountry().equalsIgnoreCase("MX")) {
                                            tc = "/"+ youtubeChan[0].replace("(MX)", "");
                                            vid = youtubeChan[1];
                                        }
                                    } else if (youtubeChan[0].contains("(US)")) {
                                        if (AppUtils.getPreferredCountry().equalsIgnoreCase("US")) {
                                            tc = "/"+ youtubeChan[0].replace("(US)", "");
                                            vid = youtubeChan[1];
                                        }
                                    } else {
                                            tc = youtubeChan[0];
                                            vid = youtubeChan[1];
                                    }

                                } else {
                                    // The four-part form is read as two pairs: parts 0-1 and parts
                                    // 2-3. For MX both pairs are checked, so if both are tagged MX
                                    // the second one wins. For US the else-if keeps the first
                                    // tagged pair.
                                    if (AppUtils.getPreferredCountry().equalsIgnoreCase("MX")) {
                                        if (youtubeChan[0].contains("(MX)")) {
                                            tc = "/"+youtubeChan[0].replace("(MX)", "");
                                            vid = youtubeChan[1];
                                        }
                                        if (youtubeChan[2].contains("(MX)")) {
                                            tc = "/"+youtubeChan[2].replace("(MX)", "");
                                            vid = youtubeChan[3];
                                        }
                                    } else if (AppUtils.getPreferredCountry().equalsIgnoreCase("US")) {
                                        if (youtubeChan[0].contains("(US)")) {
                                            tc = "/"+youtubeChan[0].replace("(US)", "");
                                            vid = youtubeChan[1];
                                        } else if (youtubeChan[2].contains("(US)")) {
                                            tc = "/"+ youtubeChan[2].replace("(US)", "");
                                            vid = youtubeChan[3];
                                        }
                                    }
                                    // With no country match, spanishUi (true only for a Spanish UI)
                                    // picks the first pair; otherwise the second pair is used.
                                    if (vid.isEmpty()) {
                                        // The fallback pair is used as stored, so any "(MX)" or
                                        // "(US)" tag stays in the channel text. For example,
                                        // "A(MX),id1,B,id2" with US preferred and an English UI
                                        // gives channel "B" and video "id2".
                                        if (spanishUi) {
                                            tc = youtubeChan[0];
                                            vid = youtubeChan[1];
                                        } else {
                                            tc = youtubeChan[2];
                                            vid = youtubeChan[3];
                                        }
                                    }
                                }

                                // The button is shown only when both the channel label and the
                                // video id are non-empty. finalVid exists because the click lambda
                                // can capture only an effectively final local.
                                if (!tc.isEmpty() && !vid.isEmpty()) {
                                    TextView ch = findViewById(R.id.youtube_channel);
                                    ch.setText(tc);
                                    LinearLayout bLink = findViewById(R.id.video_button);
                                    bLink.setVisibility(View.VISIBLE);
                                    String finalVid = vid;
                                    bLink.setOnClickListener ((v) -> openYoutube(finalVid, v));
                                    (findViewById(R.id.youtube_channel)).setSelected(true);
                                }
                            }
                        }
                    }
                } else {
                    // The round text is cut at its first "(", so "Jornada 5 (x)" becomes "Jornada
                    // 5 " before localizing. Every division except 91 then gets the season label
                    // appended.
                    resultados = StringLocalizer.localizeJornada(matchCursor.getString(ijornadaDetails).replaceAll("\\(.*", ""), false, this);
                    if (91 != this.division) {
                        resultados += (" - " + AppUtils.seasonLabel(this, this.division));
                    }
                    TextView matchprogressorjornada = (TextView)  this.findViewById(R.id.match_progress_or_jornada);
                    // The blink is cleared because an earlier populate call, made while the match
                    // was live, may have attached it to this view.
                    matchprogressorjornada.clearAnimation();
                    matchprogressorjornada.setText(resultados);
                    matchprogressorjornada = (TextView) findViewById(R.id.match_date_or_results);
                    matchprogressorjornada.setText(AppUtils.formatMatchDate(this, matchCursor.getString(index), this.division, true));

                    // TV channels
                    resultados = AppUtils.formatChannels(matchCursor.getString(itv), AppUtils.getCountryCode(this));
                    if (!resultados.equalsIgnoreCase("")) {
                        TextView televisedOnTextView = (TextView)  this.findViewById(R.id.match_televisoras);
                        televisedOnTextView.setVisibility(View.VISIBLE);
                        tv = getResources().getString(R.string.televisedOn)+" "+resultados;
                        televisedOnTextView.setText(tv);
                    }

                    findViewById(R.id.match_stats_view).setVisibility(View.GONE);
                }
            }
            // The match row is closed here so the field can be reused for team A's standings.
            AppUtils.closeCursor(matchCursor);

            // Stats
            if (matchStatus == 0 &&
                teamAID > 0 &&
                teamBID > 0 &&
                this.division!=81 &&
                this.division!=91) {

                // The season comparison is built only for status 0, when both team ids are known
                // and the division is neither 81 nor 91. Each team's standings row is fetched by
                // its id as text.
                matchCursor = database.queryStandings(Integer.toString(teamAID), this.division, false);
                h2hCursor   = database.queryStandings(Integer.toString(teamBID), this.division, false);

                // Both rows must exist. If either is missing, the whole comparison panel is hidden
                // rather than half drawn.
                if (matchCursor != null && h2hCursor != null && matchCursor.moveToFirst() && h2hCursor.moveToFirst()) {

                    // Victories
                    int playedA = matchCursor.getColumnIndex("jugados");
                    int victoriesA = matchCursor.getColumnIndex("ganados");
                    int drawsA = matchCursor.getColumnIndex("empatados");
                    int lostA = matchCursor.getColumnIndex("perdidos");
                    // Stats
                    int shotsA = matchCursor.getColumnIndex("tiros");
                    int onTargetA = matchCursor.getColumnIndex("tirosAlArco");
                    int goalsA = matchCursor.getColumnIndex("gAnotados");
                    int againstA = matchCursor.getColumnIndex("gRecibidos");
                    int foulsA = matchCursor.getColumnIndex("faltas");
                    int yellowA = matchCursor.getColumnIndex("amarillas");
                    int redA = matchCursor.getColumnIndex("rojas");
                    int playedB = h2hCursor.getColumnIndex("jugados");
                    int victoriesB = h2hCursor.getColumnIndex("ganados");
                    int drawsB = h2hCursor.getColumnIndex("empatados");
                    int lostB = h2hCursor.getColumnIndex("perdidos");
                    // Stats
                    int shotsB = h2hCursor.getColumnIndex("tiros");
                    int onTargetB = h2hCursor.getColumnIndex("tirosAlArco");
                    int goalsB = h2hCursor.getColumnIndex("gAnotados");
                    int againstB = h2hCursor.getColumnIndex("gRecibidos");
                    int foulsB = h2hCursor.getColumnIndex("faltas");
                    int yellowB = h2hCursor.getColumnIndex("amarillas");
                    int redB = h2hCursor.getColumnIndex("rojas");


                    int j = matchCursor.getInt(playedA);
                    int k = h2hCursor.getInt(playedB);
                    // Wins, draws and losses share one scale, the larger matches-played count. For
                    // example, with A at 10 played and B at 12, A's 6 wins fill half of A's bar.
                    int maxJugados = Math.max(j, k);

                    findViewById(R.id.h2h_stats_view).setVisibility(View.VISIBLE);

                    int    m = matchCursor.getInt(victoriesA);
                    int    n = h2hCursor.getInt(victoriesB);
                    ((TextView) this.findViewById(R.id.victories_a)).setText(Integer.toString(m));
                    ((TextView) this.findViewById(R.id.victories_b)).setText(Integer.toString(n));
                    buildStatBar(maxJugados, m, n, R.id.victories_a_bar, R.id.victories_b_bar);

                    m = matchCursor.getInt(drawsA);
                    n = h2hCursor.getInt(drawsB);
                    ((TextView) this.findViewById(R.id.draws_a)).setText(Integer.toString(m));
                    ((TextView) this.findViewById(R.id.draws_b)).setText(Integer.toString(n));
                    buildStatBar(maxJugados, m, n, R.id.draws_a_bar, R.id.draws_b_bar);

                    m = matchCursor.getInt(lostA);
                    n = h2hCursor.getInt(lostB);
                    ((TextView) this.findViewById(R.id.lost_a)).setText(Integer.toString(m));
                    ((TextView) this.findViewById(R.id.lost_b)).setText(Integer.toString(n));
                    buildStatBar(maxJugados, m, n, R.id.lost_a_bar, R.id.lost_b_bar);

                    // Shots, Ontarget
                    int maxValue = Math.max(matchCursor.getInt(shotsA), h2hCursor.getInt(shotsB));
                    // Rounds up to the next 5
                    double unroundedMax = maxValue;
                    // The shot scale is rounded up to a multiple of 5: 47 becomes ceil(9.4) × 5 =
                    // 50, while 45 stays 45. A scale of 0 stays 0, and then zero values still take
                    // buildStatBar's 0.05 sliver.
                    maxValue = (int) (5*Math.ceil(unroundedMax/5));
                    m = matchCursor.getInt(shotsA);
                    n = h2hCursor.getInt(shotsB);
                    ((TextView) this.findViewById(R.id.h2h_tiros_a)).setText(Integer.toString(m));
                    ((TextView) this.findViewById(R.id.h2h_tiros_b)).setText(Integer.toString(n));
                    buildStatBar(maxValue, m, n, R.id.h2h_tiros_a_bar, R.id.h2h_tiros_b_bar);

                    m = matchCursor.getInt(onTargetA);
                    n = h2hCursor.getInt(onTargetB);
                    ((TextView) this.findViewById(R.id.ontarget_a)).setText(Integer.toString(m));
                    ((TextView) this.findViewById(R.id.ontarget_b)).setText(Integer.toString(n));
                    // Shots on target reuse the shot scale, so each team's on-target bar can be
                    // compared directly with its shot bar.
                    buildStatBar(maxValue, m, n, R.id.ontarget_a_bar, R.id.ontarget_b_bar);


                    // Goals scored and allowed

                    m = matchCursor.getInt(goalsA);
                    n = h2hCursor.getInt(goalsB);
                    int i = matchCursor.getInt(againstA);
                    int j1 = h2hCursor.getInt(againstB);
                    // Goals for and goals against share the largest of the four values. For
                    // example, A with 30 for and 12 against and B with 25 for and 20 against gives
                    // a scale of 30 for all four bars.
                    int maxJugados2 = Math.max(m, n);
                    maxJugados2 = Math.max(maxJugados2, i);
                    maxJugados2 = Math.max(maxJugados2, j1);
                    ((TextView) this.findViewById(R.id.goals_for_a)).setText(Integer.toString(m));
                    ((TextView) this.findViewById(R.id.goals_for_b)).setText(Integer.toString(n));
                    buildStatBar(maxJugados2, m, n, R.id.goals_for_a_bar, R.id.goals_for_b_bar);

                    m = matchCursor.getInt(againstA);
                    n = h2hCursor.getInt(againstB);
                    ((TextView) this.findViewById(R.id.goals_against_a)).setText(Integer.toString(m));
                    ((TextView) this.findViewById(R.id.goals_against_b)).setText(Integer.toString(n));
                    buildStatBar(maxJugados2, m, n, R.id.goals_against_a_bar, R.id.goals_against_b_bar);

                    // Fouls and yellow/red cards
                    m = matchCursor.getInt(foulsA);
                    n = h2hCursor.getInt(foulsB);
                    // The foul scale is the larger foul count, rounded up to the next multiple of
                    // 5 in the same way as shots.
                    maxValue = Math.max(m, n);
                    // Rounds up to the next 5 for better graphical display
                    unroundedMax = maxValue;
                    maxValue = (int) (5*Math.ceil(unroundedMax/5));
                    ((TextView) this.findViewById(R.id.h2h_fouls_a)).setText(Integer.toString(m));
                    ((TextView) this.findViewById(R.id.h2h_fouls_b)).setText(Integer.toString(n));
                    buildStatBar(maxValue, m, n, R.id.h2h_fouls_a_bar, R.id.h2h_fouls_b_bar);

                    m = matchCursor.getInt(yellowA);
                    n = h2hCursor.getInt(yellowB);
                    // The yellow-card scale is the plain larger count, with no rounding, and it
                    // carries over to the red-card bars.
                    maxValue = Math.max(m, n);
                    ((TextView) this.findViewById(R.id.h2h_amarillas_a)).setText(Integer.toString(m));
                    ((TextView) this.findViewById(R.id.h2h_amarillas_b)).setText(Integer.toString(n));
                    buildStatBar( maxValue, m, n, R.id.h2h_amarillas_a_bar, R.id.h2h_amarillas_b_bar);

                    m = matchCursor.getInt(redA);
                    n = h2hCursor.getInt(redB);
                    // Red cards keep the yellow scale unless it exceeds either red count by more
                    // than 10. In that case the scale becomes the larger red count rounded up to
                    // 10. Yellows 40 with reds 2 and 1 gives 10, while yellows 8 with reds 1 and 0
                    // keeps 8.
                    if (maxValue-m>10 || maxValue-n>10) {
                        maxValue = Math.max(m, n);
                        unroundedMax = maxValue;
                        maxValue = (int) (10*Math.ceil(unroundedMax/10));
                    }
                    ((TextView) this.findViewById(R.id.h2h_rojas_a)).setText(Integer.toString(m));
                    ((TextView) this.findViewById(R.id.h2h_rojas_b)).setText(Integer.toString(n));
                    buildStatBar(maxValue, m, n, R.id.h2h_rojas_a_bar, R.id.h2h_rojas_b_bar);
                } else {
                    findViewById(R.id.h2h_stats_view)    .setVisibility(View.GONE);
                }
            } else {
                findViewById(R.id.h2h_stats_view)    .setVisibility(View.GONE);
            }
            // Both standings cursors are closed here. On the path where they were never
            // reassigned, this closes the already closed match cursor again.
            AppUtils.closeCursor(matchCursor);
            AppUtils.closeCursor(h2hCursor);

            // Match events
            matchCursor = database.getMatchEvents(matchId, this.division);
            ((LinearLayout) findViewById(R.id.match_events)).removeAllViews();
            // Only the listed event codes produce a row. Other codes are skipped, except that an
            // AST row directly after a goal is used as that goal's assist line.
            if (matchCursor != null && matchCursor.moveToFirst()) {
                String evento;
                int team = matchCursor.getColumnIndex("team");
                int person = matchCursor.getColumnIndex("person");
                int event = matchCursor.getColumnIndex("event");
                int eventTime = matchCursor.getColumnIndex("eventTime");
                LinearLayout evenst = (LinearLayout) findViewById(R.id.match_events);
                RelativeLayout eventRow;
                LinearLayout col;
                ImageView eventIcon;
                TextView eventMinute;
                TextView personName;
                // eventViewId is both the view-id counter and the row-stripe selector. Each kept event
                // takes three ids (icon, minute, name column), so rows start at 1, 4, 7, 10….
                // Their parity alternates, which gives statsGray, lightCream, statsGray… Ids keep
                // rising across rows, so no two views in the event list share an id.
                int eventViewId = 1;
                do {
                    evento = matchCursor.getString(event);
                    if (evento.equalsIgnoreCase("G") || evento.equalsIgnoreCase("TR") || evento.equalsIgnoreCase("DT") || evento.equalsIgnoreCase("P")
                                                        || evento.equalsIgnoreCase("AG") || evento.equalsIgnoreCase("PF") || evento.equalsIgnoreCase("TA")
                                                        || evento.equalsIgnoreCase("In") || evento.equalsIgnoreCase("Out")) {

                        int micolor = (eventViewId%2 == 1) ? R.color.statsGray : R.color.lightCream;

                        // Team A events are aligned to the left, team B events to the right
                        int horizontalAlign = RelativeLayout.ALIGN_PARENT_LEFT;
                        // The defaults place team A's events on the left, with the minute and name
                        // to the right of the icon. Any other team value flips every rule to the
                        // right side.
                        int horizontalFlag = RelativeLayout.RIGHT_OF;
                        int horizontalAlignTxt = Gravity.LEFT;
                        if (!teamAKey.equalsIgnoreCase(matchCursor.getString(team))) {
                            horizontalAlign = RelativeLayout.ALIGN_PARENT_RIGHT;
                            horizontalFlag  = RelativeLayout.LEFT_OF;
                            horizontalAlignTxt = Gravity.RIGHT;
                        }

                        eventRow = new RelativeLayout(this);
                        eventRow.setLayoutParams(new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        eventRow.setGravity(Gravity.CENTER_VERTICAL);
                        eventRow.setPadding(0, 3, 0, 3);
                        eventRow.setBackgroundColor(getResources().getColor(micolor));
                        evenst.addView(eventRow);

                        eventIcon = new ImageView(this);
                        // The id is taken and incremented in the same step, so the minute and name
                        // views that follow can refer back to it.
                        eventIcon.setId(eventViewId++);
                        RelativeLayout.LayoutParams layParDn;
                        layParDn = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        layParDn.addRule(horizontalAlign);
                        eventIcon.setLayoutParams (layParDn);
                        eventIcon.setPadding(7, 0, 7, 0);
                        // The icon resource is chosen by AppUtils.eventIcon from the raw event
                        // code.
                        eventIcon.setImageResource(AppUtils.eventIcon(evento));
                        eventRow.addView(eventIcon);

                        eventMinute = new TextView(this);
                        eventMinute.setId(eventViewId++);
                        layParDn  = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        // (eventViewId - 2) is the id given to the icon, so the minute sits next to
                        // the icon on the chosen side: RIGHT_OF for team A rows, LEFT_OF for team
                        // B rows.
                        layParDn.addRule(horizontalFlag, (eventViewId - 2) );
                        eventMinute.setLayoutParams (layParDn);
                        eventMinute.setTextSize(15);
                        eventMinute.setTypeface(null, Typeface.BOLD);
                        eventMinute.setTextColor(getResources().getColor(R.color.black));
                        String eventTimeActive = matchCursor.getString(eventTime);
                        // A time containing "45.99" shows halfTimeAbbr. Otherwise the first "."
                        // and the zeros after it become "+", so "90.03" shows as "90+3'" and "23"
                        // as "23'".
                        eventTimeActive = (eventTimeActive.contains("45.99")) ?
                                getResources().getString(R.string.halfTimeAbbr) : eventTimeActive.replaceFirst("\\.0*", "+") + "'";
                        eventMinute.setText(eventTimeActive);
                        eventRow.addView(eventMinute);

                        col = new LinearLayout(this);
                        col.setId(eventViewId++); // insert column with name
                        layParDn = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        // Same pattern: the name column is anchored to the minute view, whose id
                        // was assigned just before its own.
                        layParDn.addRule(horizontalFlag, (eventViewId - 2) );
                        col.setOrientation(LinearLayout.VERTICAL);
                        col.setLayoutParams(layParDn);
                        col.setPadding(7, 0, 7, 0);
                        col.setGravity(horizontalAlignTxt);
                        eventRow.addView(col);

                        personName = new TextView(this);
                        personName.setLayoutParams(new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        personName.setTextSize(15);
                        personName.setTextColor(getResources().getColor(R.color.black));
                        // A null person becomes empty text, so the row still shows its icon and
                        // minute. Events P and PF get the penalty label appended in brackets.
                        String personText = (matchCursor.isNull(person)) ? "" : matchCursor.getString(person);
                        personText = (evento.equalsIgnoreCase("P") || evento.equalsIgnoreCase("PF")) ? personText+" ("+getResources().getString(R.string.penalty)+") " : personText;
                        personName.setText(personText);
                        col.addView(personName);

                        // Adds assist if goal
                        if (evento.equalsIgnoreCase("G")) {
                            // A goal looks one row ahead. An AST row with a person adds a smaller
                            // "Ast." line under the scorer, and an AST row with a null person is
                            // skipped silently. Any other row is stepped back, so the loop's
                            // moveToNext reaches it next. The isLast check keeps the lookahead
                            // from moving past the end.
                            if (!matchCursor.isLast()) {
                                matchCursor.moveToNext();
                                if (matchCursor.getString(event).equalsIgnoreCase("AST")) {
                                    if (!matchCursor.isNull(person)) {
                                        personName = new TextView(this);
                                        personName.setLayoutParams(new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                        personName.setTextSize(12);
                                        personName.setTextColor(getResources().getColor(R.color.black));
                                        personName.setText("Ast. "+matchCursor.getString(person));
                                        col.addView(personName);
                                    }
                                } else {
                                    matchCursor.moveToPrevious();
                                }
                            }
                        }
                    }
                } while (matchCursor.moveToNext());
            }
            AppUtils.closeCursor(matchCursor);
            // Used only to replace "(DT)" with "(Mgr)" in the first entry of each team's starting
            // list.
            boolean englishUi = AppUtils.getLanguage(this).equalsIgnoreCase("en");

            /* Lineup */
            matchCursor = database.queryLineup(matchId, this.division);
            // The lineup query returns one row per person. indexNo decides the list: below 13 the
            // home starters, 13 to 24 the home substitutes, 25 to 36 the away starters, 37 to 48
            // the away substitutes, and above 48 the officials.
            int numeroIndex;
            int nombreIndex;

            // These flags start true and are cleared as entries arrive. At the end they hide the
            // label of any section that received no entries.
            boolean notlineup       = true;
            boolean notsubstitutes  = true;
            boolean notreferees     = true;
            ((LinearLayout) findViewById(R.id.match_referees)).removeAllViews();
            ((LinearLayout) findViewById(R.id.match_lineup)).removeAllViews();
            ((LinearLayout) findViewById(R.id.match_substitutes)).removeAllViews();
            if (matchCursor != null && matchCursor.moveToFirst()) {
                int l = 12;
                // The slots are filled in cursor order, not by indexNo value. A thirteenth entry
                // in a 12-slot list, or a fifth official, throws ArrayIndexOutOfBoundsException
                // and ends population in the catch block.
                String local[] = new String[l];
                String vlocal[] = new String[l];
                String visita[] = new String[l];
                String vvisita[] = new String[l];
                String arbitros[] = new String[4];
                int  ial = 0;
                int  ivl = 0;
                int  iis = 0;
                int  ivv = 0;
                int  iarb = 0;
                numeroIndex = matchCursor.getColumnIndex("indexNo");
                nombreIndex = matchCursor.getColumnIndex("person");
                do {
                    // Later branches read indexNo again instead of using l. An entry with indexNo
                    // 30, for example, fails the first two tests and lands in visita.
                    l = matchCursor.getInt(numeroIndex);
                    if (l<13) {
                        local[ial++] = matchCursor.getString(nombreIndex);
                        // The "(DT)" replacement applies only to slot 0, the first entry on that
                        // side, and only for an English UI.
                        if (1==ial && true==englishUi)
                            local[0] = local[0].replace("(DT)", "(Mgr)");
                        notlineup = false;
                    } else {
                        if (matchCursor.getInt(numeroIndex)<25) {
                            vlocal[ivl++] = matchCursor.getString(nombreIndex);
                            notsubstitutes = false;
                        } else {
                            if (matchCursor.getInt(numeroIndex)>36) {
                                if (matchCursor.getInt(numeroIndex)>48) {
                                    arbitros[iarb++] = matchCursor.getString(nombreIndex);
                                    notreferees = false;
                                } else {
                                    vvisita[ivv++] = matchCursor.getString(nombreIndex);
                                    notsubstitutes = false;
                                }
                            } else {
                                visita[iis++] = matchCursor.getString(nombreIndex);
                                if (1==iis && true==englishUi)
                                    visita[0] = visita[0].replace("(DT)", "(Mgr)");
                                notlineup = false;
                            }
                        }
                    }
                } while (matchCursor.moveToNext());
                // Closed as soon as reading finishes. The finally block closes it again at the
                // end.
                AppUtils.closeCursor(matchCursor);

                // officials
                LinearLayout evenst = (LinearLayout) findViewById(R.id.match_referees);
                int micolor;

                if (!notreferees) {
                    // l and micolor alternate the row backgrounds. Slot 0 is always lightCream,
                    // and each row that is shown moves the next one to the other colour. With all
                    // four present the rows go lightCream, statsGray, lightCream, statsGray.
                    l = 1;
                    micolor = R.color.lightCream;
                    if (null!=arbitros[0]) {
                        TextView ref = new TextView(this);
                        ref.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        ref.setBackgroundColor(getResources().getColor(R.color.lightCream));
                        ref.setPadding(7, 3, 7, 3);
                        ref.setTextSize(14);
                        ref.setGravity(Gravity.CENTER);
                        ref.setTextColor(getResources().getColor(R.color.black));
                        // The role label depends only on the slot, so the first official read is
                        // labelled mainReferee whatever its indexNo.
                        ref.setText(arbitros[0] + " (" + getResources().getString(R.string.mainReferee) + ")");
                        ref.setMaxLines(1);
                        ref.setSingleLine();
                        ref.setEllipsize(TextUtils.TruncateAt.END);
                        evenst.addView(ref);
                        if (l++%2 == 1) micolor = R.color.statsGray;
                        else            micolor = R.color.lightCream;
                    }

                    // If slot 0 was empty, this row takes the initial lightCream and l is still 1,
                    // so the following row turns statsGray.
                    if (null!=arbitros[1]) {
                        TextView ref = new TextView(this);
                        ref.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        ref.setBackgroundColor(getResources().getColor(micolor));
                        ref.setPadding(7, 3, 7, 3);
                        ref.setTextSize(14);
                        ref.setGravity(Gravity.CENTER);
                        ref.setTextColor(getResources().getColor(R.color.black));
                        ref.setText(arbitros[1] + " (" + getResources().getString(R.string.firstAssistant) + ")");
                        ref.setMaxLines(1);
                        ref.setSingleLine();
                        ref.setEllipsize(TextUtils.TruncateAt.END);
                        evenst.addView(ref);
                        if (l++%2 == 1) micolor = R.color.statsGray;
                        else            micolor = R.color.lightCream;
                    }

                    if (null!=arbitros[2]) {
                        TextView ref = new TextView(this);
                        ref.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        ref.setBackgroundColor(getResources().getColor(micolor));
                        ref.setPadding(7, 3, 7, 3);
                        ref.setTextSize(14);
                        ref.setGravity(Gravity.CENTER);
                        ref.setTextColor(getResources().getColor(R.color.black));
                        ref.setText(arbitros[2] + " (" + getResources().getString(R.string.secondAssistant) + ")");
                        ref.setMaxLines(1);
                        ref.setSingleLine();
                        ref.setEllipsize(TextUtils.TruncateAt.END);
                        evenst.addView(ref);
                        if (l++%2 == 1) micolor = R.color.statsGray;
                        else            micolor = R.color.lightCream;
                    }

                    if (null!=arbitros[3]) {
                        TextView ref = new TextView(this);
                        ref.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        ref.setBackgroundColor(getResources().getColor(micolor));
                        ref.setPadding(7, 3, 7, 3);
                        ref.setTextSize(14);
                        ref.setGravity(Gravity.CENTER);
                        ref.setTextColor(getResources().getColor(R.color.black));
                        ref.setText(arbitros[3] + " (" + getResources().getString(R.string.fourthOficial) + ")");
                        ref.setMaxLines(1);
                        ref.setSingleLine();
                        ref.setEllipsize(TextUtils.TruncateAt.END);
                        evenst.addView(ref);
                    }
                }

                // lineup
                evenst = (LinearLayout) findViewById(R.id.match_lineup);
                RelativeLayout eventRow;
                TextView tvv;
                // viewId is not reset before the substitutes, so the spacer ids there continue
                // where the lineup stopped and no two spacers in these lists share an id.
                int viewId = 1;
                int row = 0;
                int stripe = 0;
                // Rows are built until both sides run out or all 12 slots are used. A side with
                // fewer names leaves its half of the later rows empty.
                while (row<12 && (local[row]!=null || visita[row]!=null)) {
                    // stripe starts at 0, so the first lineup row is lightCream and the rows
                    // alternate after that.
                    micolor = (stripe++%2 == 1) ? R.color.statsGray : R.color.lightCream;
                    eventRow = new RelativeLayout(this);
                    eventRow.setLayoutParams(new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    eventRow.setBackgroundColor(getResources().getColor(micolor));
                    evenst.addView(eventRow);

                    TextView vs = new TextView(this);
                    vs.setId(viewId++);
                    RelativeLayout.LayoutParams layParDn;
                    // An 8-pixel-wide empty TextView is centred in each row. Its id is what the
                    // left and right name views anchor to.
                    layParDn = new RelativeLayout.LayoutParams(8, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    layParDn.addRule(RelativeLayout.CENTER_IN_PARENT);
                    vs.setLayoutParams(layParDn);
                    vs.setText("");
                    eventRow.addView(vs);
                    // row is advanced inside this test, so the rest of this iteration reads slot
                    // row-1.
                    if (local[row++]!=null) {
                        tvv = new TextView(this);
                        layParDn = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        layParDn.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        // viewId - 1 is the spacer just created. The home name fills the space
                        // between the left edge and the spacer.
                        layParDn.addRule(RelativeLayout.LEFT_OF, (viewId - 1) );
                        tvv.setLayoutParams(layParDn);
                        // The horizontal padding is converted from 7 dp. The vertical padding of 3
                        // is used as raw pixels.
                        tvv.setPadding(AppUtils.dpToPx(this, 7), 3, AppUtils.dpToPx(this, 7), 3);
                        tvv.setTextSize(14);
                        tvv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                        tvv.setTextColor(getResources().getColor(R.color.black));
                        tvv.setText(local[row-1]);
                        tvv.setMaxLines(1);
                        tvv.setSingleLine();
                        tvv.setEllipsize(TextUtils.TruncateAt.END);
                        eventRow.addView(tvv);
                    }
                    if (visita[row-1]!=null) {
                        tvv = new TextView(this);
                        layParDn = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        layParDn.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        // The away name fills the space from the spacer to the right edge and is
                        // right-aligned within it.
                        layParDn.addRule(RelativeLayout.RIGHT_OF, viewId - 1 );
                        tvv.setLayoutParams(layParDn);
                        tvv.setPadding(AppUtils.dpToPx(this, 7), 3, AppUtils.dpToPx(this, 7), 3);
                        tvv.setTextSize(14);
                        tvv.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                        tvv.setTextColor(getResources().getColor(R.color.black));
                        tvv.setText(visita[row-1]);
                        tvv.setMaxLines(1);
                        tvv.setSingleLine();
                        tvv.setEllipsize(TextUtils.TruncateAt.END);
                        eventRow.addView(tvv);
                    }
                }

                // Substitutes
                evenst = (LinearLayout) findViewById(R.id.match_substitutes);
                // The substitute list restarts its row and stripe counters but keeps viewId
                // running from the lineup.
                row = 0;
                stripe = 0;
                // Same pairing as the lineup, but here row is advanced at the end of the iteration,
                // so slots are read as row directly.
                while (row<12  && (vlocal[row]!=null || vvisita[row]!=null)) {
                    micolor = (stripe++%2 == 1) ? R.color.statsGray : R.color.lightCream;
                    eventRow = new RelativeLayout(this);
                    eventRow.setLayoutParams(new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    eventRow.setBackgroundColor(getResources().getColor(micolor));
                    evenst.addView(eventRow);

                    TextView vs = new TextView(this);
                    vs.setId(viewId++);
                    RelativeLayout.LayoutParams layParDn;
                    layParDn = new RelativeLayout.LayoutParams(8, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    layParDn.addRule(RelativeLayout.CENTER_IN_PARENT);
                    vs.setLayoutParams(layParDn);
                    vs.setText("");
                    eventRow.addView(vs);

                    if (vlocal[row]!=null) {
                        tvv = new TextView(this);
                        layParDn = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        layParDn.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        layParDn.addRule(RelativeLayout.LEFT_OF, (viewId - 1) );
                                tvv.setLayoutParams(layParDn);
                                tvv.setPadding(AppUtils.dpToPx(this, 7), 3, AppUtils.dpToPx(this, 7), 3);
                        tvv.setTextSize(14);
                        tvv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                        tvv.setTextColor(getResources().getColor(R.color.black));
                        tvv.setText(vlocal[row]);
                        tvv.setMaxLines(1);
                        tvv.setSingleLine();
                        tvv.setEllipsize(TextUtils.TruncateAt.END);
                        eventRow.addView(tvv);
                    }
                    if (vvisita[row]!=null) {
                        tvv = new TextView(this);
                        layParDn = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        layParDn.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        layParDn.addRule(RelativeLayout.RIGHT_OF, viewId - 1 );
                        tvv.setLayoutParams(layParDn);
                        tvv.setPadding(AppUtils.dpToPx(this, 7), 3, AppUtils.dpToPx(this, 7), 3);
                        tvv.setTextSize(14);
                        tvv.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                        tvv.setTextColor(getResources().getColor(R.color.black));
                        tvv.setText(vvisita[row]);
                        tvv.setMaxLines(1);
                        tvv.setSingleLine();
                        tvv.setEllipsize(TextUtils.TruncateAt.END);
                        eventRow.addView(tvv);
                    }
                    row++;
                }
            } else {
                // With no lineup rows, all three flags are set to true so every section label is
                // hidden below.
                notlineup = true;
                notsubstitutes = true;
                notreferees    = true;
            }

            // The section labels are shown or hidden after the lists are rebuilt, so an empty list
            // never keeps a visible heading.
            findViewById(R.id.match_referees_label)     .setVisibility(notreferees   ? View.GONE : View.VISIBLE);
            findViewById(R.id.match_lineupe_label)      .setVisibility(notlineup     ? View.GONE : View.VISIBLE);
            findViewById(R.id.match_substitutes_label)  .setVisibility(notsubstitutes? View.GONE : View.VISIBLE);

            // The banner turns good when the last update is within 5 minutes for an undecided live
            // match, or within 120 minutes otherwise. For example, an update 10 minutes old is a
            // warning during a live match and good otherwise. Nothing changes here while an update
            // is in progress.
            if (null != lastUpdate) {
                Calendar freshSince = Calendar.getInstance();
                freshSince.add(Calendar.MINUTE, matchUnderway ? -5 : -120);
                if (false == updateInProgress) {
                    if (lastUpdate.compareTo(freshSince)>=0) {
                        lastUpdateTextHolder.setBackgroundResource(R.drawable.lastupdate_goodstatus);
                        lastUpdateRefreshView.setBackgroundResource(R.drawable.updatebutton_goodstatus);
                    } else {
                        lastUpdateTextHolder.setBackgroundResource(R.drawable.lastupdate_warningstatus);
                        lastUpdateRefreshView.setBackgroundResource(R.drawable.updatebutton_warningstatus);
                    }
                }
            }

            // Cancelling an id that has no notification posted does nothing, so this runs on every
            // successful population.
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Viewing the match clears its notification. The id is matchId offset by
            // AppUtils.notificationId for this division.
            notificationManager.cancel(matchId + AppUtils.notificationId(this.division)); // Resets notification for this match
        } catch (Exception e) {
            // Only the exception's toString is logged. The screen keeps whatever was drawn before
            // the failing step.
            Log.e("MatchesDetailsActivity", "OnClick.MatchDetails: "+ e.toString());
        } finally {
            // These run on both the success and the failure path. The success path has already
            // closed the cursors, so they are closed a second time.
            AppUtils.closeCursor(matchCursor);
            AppUtils.closeCursor(h2hCursor);
            AppUtils.closeDatabase(database);
        }
    }

    /**
     * Below API 23 there is no scroll-change listener, so the banner slide is checked here when a
     * finger lifts. The same 50-pixel rule and barShown flag are used as in onScrollChanged. Every
     * event is still passed on to the superclass, so touch handling is unchanged.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        ObjectAnimator bar;
        if (Build.VERSION.SDK_INT < 23 && e.getAction() == MotionEvent.ACTION_UP) {
            final ScrollView mainScrollView = (ScrollView) findViewById(R.id.activity_main_scrollview);
            if (barShown && mainScrollView.getScrollY() > 50) {
                barShown = false;
                bar = ObjectAnimator.ofFloat(updateBar, "TranslationX", lastUpdateTextHolder.getWidth());
                bar.setDuration(700);
                bar.start();
            } else if (!barShown && mainScrollView.getScrollY() < 50) {
                barShown = true;
                bar = ObjectAnimator.ofFloat(updateBar, "TranslationX", 0);
                bar.setDuration(700);
                bar.start();
            }
        }
        return super.dispatchTouchEvent(e);
    }

    /**
     * Only forwards to the superclass. No request code is handled here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,  Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the inflated views pick it up.
        AppUtils.applyTheme(this);
        setContentView(R.layout.activity_default);

        Toolbar myToolbar;
        myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        // Registers this activity for DivisionListener callbacks. onDestroy unregisters it, so
        // onDivisionChanged can arrive while the screen exists.
        AppUtils.registerAppListener(this);
        SubscriptionManager subscriptionManager = new SubscriptionManager(this);
        // The count of active leagues decides which list this screen returns to when it was opened
        // without a parent extra.
        int multi = subscriptionManager.countActiveLeagues(false);

        // The defaults of -1 mark a missing match or division. Both are checked just below.
        matchId     = getIntent().getIntExtra("matchID", -1);
        teamOrWeek  = getIntent().getLongExtra("teamOrWeek", -1);
        scrollPosition= getIntent().getIntExtra("yPosition", 0);
        division    = getIntent().getIntExtra("division", -1);
        this.parent = getIntent().getStringExtra("parent");
        // Opened without a parent, the current league is reset to 0. parent becomes "multiLeague"
        // when more than one league is active, and "matches" otherwise.
        if (null==parent) {
            AppUtils.setCurrentLeague(this, 0);
            parent = (multi>1) ? "multiLeague" : "matches";
        }

        Intent switchIntent;
        // Without both a division and a match id, the user is sent to a list and this activity is
        // finished. The multi-league list gets division 1, and the others get the given division
        // when it is above 1 or else the default.
        if (-1==division || -1==matchId) {
            if (parent.equalsIgnoreCase("multiLeague")) {
                switchIntent = new Intent(this, MatchesMultiLeague.class);
                switchIntent.putExtra("division", 1);
            } else {
                switchIntent = parent.equalsIgnoreCase("matches") ? new Intent(this, MatchesActivity.class) : new Intent(this, ForecastsActivity.class);
                switchIntent.putExtra("division", (division > 1) ?  division : AppUtils.defaultDivision);
            }
            startActivity(switchIntent);
            finish();
        }
        // The division is stored in the shared AppUtils.savedDivision. onResume falls back to it
        // when this.division is below 1.
        AppUtils.savedDivision = this.division;

        // Title bar
        try {
            // Any exception while setting the title is ignored, so a missing action bar cannot
            // stop onCreate.
            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.setTitle(AppUtils.getDivisionTitle(this.division));
                ab.setDisplayHomeAsUpEnabled(true);
            }
        } catch (Exception e) {}
        setTitle(getResources().getString(R.string.match_details));
        String subtitulo = "";
        // Divisions 81 and 91 take their subtitles from string resources. All others use
        // AppUtils.getDivisionName.
        switch (this.division) {
            case 81: subtitulo = getString(R.string.uefaChLgTitles); break;
            case 91: subtitulo = getString(R.string.worldcup);       break;
            default: subtitulo = AppUtils.getDivisionName(this.division);break;
        }
        myToolbar.setSubtitle(subtitulo);

        // Opened from the multi-league list, the toolbar uses the default division's colours
        // rather than this match's division.
        if (this.parent.equalsIgnoreCase("multiLeague")) {
            myToolbar.setBackgroundResource(AppUtils.getToolbarBackground(this, AppUtils.defaultDivision));
            myToolbar.setTitleTextColor(AppUtils.getToolbarTextColor(this, AppUtils.defaultDivision));
        } else {
            myToolbar.setBackgroundResource(AppUtils.getToolbarBackground(this, this.division));
            myToolbar.setTitleTextColor(AppUtils.getToolbarTextColor(this, this.division));
        }
        myToolbar.setSubtitleTextColor(AppUtils.getToolbarTextColor(this, this.parent.equalsIgnoreCase("multiLeague") ? AppUtils.defaultDivision : this.division));
        myToolbar.setNavigationOnClickListener((v) -> navigateBack(v));

        ConstraintLayout contentLayout = findViewById(R.id.content_section);
        // The 45 dp bottom padding is larger than the other sides. The values go through dpToPx so
        // the spacing scales with screen density.
        contentLayout.setPadding(
                AppUtils.dpToPx(this, 10),
                AppUtils.dpToPx(this, 8),
                AppUtils.dpToPx(this, 10),
                AppUtils.dpToPx(this, 45)
        );
        contentLayout.setBackgroundResource(AppUtils.getToolbarBackground(this, parent.equalsIgnoreCase("multiLeague") ? AppUtils.defaultDivision : this.division));
        // The match-details content is inflated into the shared default layout's content section.
        // The findViewById calls in populateMatchDetails depend on this inflation having happened.
        LayoutInflater.from(this).inflate(R.layout.content_match_details, contentLayout, true);

        LinearLayout bottomMenu = findViewById(R.id.bottom_menu_options);
        bottomMenu.setVisibility(View.VISIBLE);

        // Sets-up the last update banner
        updateBar = (LinearLayout)  this.findViewById(R.id.lastUpdateContainer);
        // The banner is made visible here. Its slide position is then managed by onScrollChanged
        // or dispatchTouchEvent.
        updateBar.setVisibility(View.VISIBLE);
        lastUpdateTextHolder = findViewById(R.id.lastUpdateTextHolder);
        // Brought to the front so the text holder is drawn above its siblings in the banner.
        lastUpdateTextHolder.bringToFront();
        LinearLayout lastUpdateRefreshView = (LinearLayout)  this.findViewById(R.id.lastUpdateRefreshView);
        ImageView lastUpdateRefreshImage = (ImageView)  this.findViewById(R.id.lastUpdateRefreshImage);

        // The lambda captures the two banner views so onRefreshClicked can restyle them without
        // looking them up again.
        lastUpdateRefreshView.setOnClickListener((v) -> onRefreshClicked(lastUpdateRefreshView, lastUpdateRefreshImage, v));

        // setOnScrollChangeListener exists only from API 23. Older versions rely on the touch-up
        // check in dispatchTouchEvent.
        if (Build.VERSION.SDK_INT >= 23) {
            ScrollView sv = (ScrollView) findViewById(R.id.activity_main_scrollview);
            sv.setOnScrollChangeListener((v,x,y,oldx,oldy) -> onScrollChanged(v,x,y,oldx,oldy));
        }

        // Sets-up the drawer menu
        NavigationView navigationView = (NavigationView) findViewById(R.id.drawer_menu_nav_view);
        // The drawer menu contents come from AppUtils. Selections are routed back through
        // onNavigationItemSelected.
        AppUtils.setupNavigationMenu(this, navigationView);
        navigationView.setNavigationItemSelectedListener(this);

        Button settings = (Button) findViewById(R.id.nav_button_settings);
        settings.setOnClickListener((v) -> onSettingsClicked(v));

        Button updateDb = (Button) findViewById(R.id.nav_button_update_db);
        updateDb.setOnClickListener((v) -> onUpdateDbClicked(v));
    }

    //region Menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates main_menu, whose share item is handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        // Unregisters before the superclass runs, matching the registration in onCreate.
        AppUtils.unregisterAppListener(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The share screenshot is taken from the first child of the content root. The tag view and
        // ad layout are passed in for AppUtils.shareScreenshot to use.
        if (id == R.id.action_share) {
            AppUtils.shareScreenshot(this, ((ViewGroup) this.findViewById(android.R.id.content)).getChildAt(0),
                     (LinearLayout) findViewById(R.id.tagviewlayout),
                    null,
                    (LinearLayout) findViewById(R.id.ad_layout), false);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Ads and stats are paused, and the cursors and database are released while the screen is
        // in the background. onResume reopens everything through populateMatchDetails.
        AppUtils.onPauseAds();
        AppUtils.onPauseStats();
        AppUtils.closeCursor(matchCursor);
        AppUtils.closeCursor(h2hCursor);
        AppUtils.closeDatabase(database);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtils.onResumeTracking(this);
        // This instance is used only for the isPopulated check. populateMatchDetails creates and
        // opens its own.
        database = new MatchDatabase(this);
        if (!database.isPopulated()) {
            startActivity(new Intent(this, SplashscreenActivity.class));
            finish();
        }
        // A division below 1 is replaced by the saved division, or by the default when the saved
        // value is -1. The result is written back to savedDivision.
        if (this.division < 1)
            this.division = (AppUtils.savedDivision == -1) ?  AppUtils.defaultDivision : AppUtils.savedDivision;
        AppUtils.savedDivision = this.division;
        // Read again on each resume so a date-order change made in settings shows up when the user
        // returns.
        monthFirst = AppUtils.isMonthFirst(this);

        AppUtils.logScreen(this);

        // Reset on each resume. isUpdateDue or isUpdating makes populateMatchDetails
        // show the in-progress look.
        updateInProgress = false;
        if (AppUtils.isUpdateDue(this, this.division, false) || AppUtils.isUpdating(this)) updateInProgress = true;
        // Runs after the in-progress flag is set, so the banner opens in its in-progress look when
        // an update is due or running.
        populateMatchDetails(); // Displays last results, stats, etc
        SubscriptionManager sub = new SubscriptionManager(this); // Confirms current subscriptions
        // Subscriptions are confirmed for the division now shown, after the page has been
        // populated.
        sub.confirmSubscription(this.division);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Every drawer selection is handled by AppUtils, and true marks the item as selected.
        AppUtils.handleNavigationItem(this, item);
        return true;
    }

    @Override
    public void onDivisionChanged(int division) {
        // The page is repopulated for division 100, for this screen's own division, or whenever an
        // update was in progress. The flag is cleared first so the new pass shows the finished
        // banner. runOnUiThread runs the rebuild on the main thread even when the callback comes
        // from another thread, since it changes views.
        if (division == 100 || division == this.division || updateInProgress) {
            updateInProgress = false;
            runOnUiThread(() -> populateMatchDetails());
        }
    }
}
