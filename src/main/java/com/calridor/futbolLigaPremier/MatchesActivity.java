/*
 * Shows one league division's matches, either a single week or every match of one team, built row
 * by row from MatchDatabase cursors inside a scroll view. populateView is the single rebuild path.
 * The arrows, the week/team context menu, the option switch, onResume and onDivisionChanged all
 * call it with an encoded selector. It updates the shared fields currentWeek, previousWeek,
 * nextWeek, showingTeam and selectedTeamId, which the next call reads. Rows can open match
 * details, play a video, or toggle a per-match alarm through setMatchAlarm, which schedules or
 * cancels a broadcast to AlarmHandler. Database-update and billing callbacks end in a rebuild or a
 * restart of the screen, and horizontal swipes move to neighbouring screens chosen from the
 * division and its section.
 */
package com.calridor.futbolLigaPremier;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import billing.BillingListener;
import util.DivisionListener;
import util.StringLocalizer;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

/**
 * Acts as the drawer's item listener, as DivisionListener for finished database updates, and as
 * BillingListener for subscription events; all three paths share the fields below with
 * populateView.
 */
public class MatchesActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, DivisionListener, BillingListener {

    private int division;
    /**
     * Last digit of division (division % 10), so division 23 gives section 3. It chooses the
     * hidden navigation item, the swipe targets, which rows open details, the minute counter and
     * the trophy image.
     */
    private int section;
    private LinearLayout bottomMenu;
    private LinearLayout lastUpdateContainer;
    private LinearLayout lastUpdateTextHolder;
    /**
     * The cursors and database are fields so that onPause and the finally blocks can close
     * whatever is still open. populateView, onCreateContextMenu and setMatchAlarm each replace
     * them with fresh instances.
     */
    private Cursor matchesCursor = null;
    private Cursor teamCursor = null;
    private MatchDatabase database = null;
    private final Context context = this;
    /**
     * Last selector shown. It normally holds a week number, but it can hold an encoded team (100
     * or more) when the screen was started with a team in teamOrWeek; -1 asks populateView to
     * resolve the current week.
     */
    private int currentWeek = -1;
    /**
     * Team id without the +100 offset, kept so that a rebuild while showingTeam can encode it
     * again.
     */
    private int selectedTeamId = -1;
    /**
     * Targets of the previous and next arrows. These starting values apply only until the first
     * populateView overwrites them.
     */
    private int previousWeek = 2;
    private int nextWeek = 20;
    /**
     * Scroll offset to restore once the rebuilt list is tall enough; zero means there is nothing
     * to restore.
     */
    private int scrollY = 0;
    private boolean showingTeam = false;
    /**
     * True while a database update is believed to be running; it keeps the refresh icon spinning
     * and the refresh button disabled across rebuilds.
     */
    private boolean updateInProgress = false;
    /**
     * Records whether the bottom menu and last-update panel are on screen, so their slide
     * animations start only when that state changes.
     */
    private boolean headerVisible = true;
    /**
     * Read in onResume; chooses month/day or day/month order for the last-update date.
     */
    private boolean monthFirst;
    /**
     * One billing helper per activity, created with the field, so the callbacks set in onCreate
     * and onResume share the same instance.
     */
    private final SubscriptionManager subscriptions = new SubscriptionManager(this);

    /**
     * Rebuilds the whole match list for one selector value. The value is encoded: -1 resolves to
     * the current week through AppUtils, -3 shows the "schedule not available" message, values below
     * 100 are week numbers, and 100 or more mean team id plus 100 (105 lists the matches of team
     * 5). The same encoding is used by refreshMatchesView, the "teamOrWeek" extra and the team
     * items of the context menu.
     */
    private void populateView(int jornada, boolean updateScroll) {
        // -1 is resolved here, so from this point jornada is -3, a week number, or an encoded
        // team.
        if (jornada == -1) {
            jornada = AppUtils.getCurrentWeek(division, this);
        }

        // Locale.ENGLISH keeps the AM/PM marker the same whatever the device language; the day
        // name is added separately by AppUtils.getDayName.
        SimpleDateFormat dateFormat;
        if (monthFirst) {
            dateFormat = new SimpleDateFormat("M/dd h:mm a", Locale.ENGLISH);
        } else {
            dateFormat = new SimpleDateFormat("dd/M h:mm a", Locale.ENGLISH);
        }

        ConstraintLayout contentSection = findViewById(R.id.content_section);
        // showNames comes from the option switch. Even when it is off, a team name is shown for
        // rows without a usable logo (see imgSet below).
        boolean showNames = AppUtils.isOptionSwitchOn(this, division);
        // Enables the winner/loser/tie logo variants for finished matches.
        boolean usesAggregate = AppUtils.isResultLogosEnabled(this, division);
        try {
            // A new database is opened for each rebuild and closed in the finally block.
            database = new MatchDatabase(this);
            database.open();

            // Every call starts from an empty container holding one vertical LinearLayout; match
            // rows, trophy rows and the resting-team row are all appended to it.
            contentSection.removeAllViews();
            LinearLayout matchList = new LinearLayout(this);
            matchList.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            matchList.setOrientation(LinearLayout.VERTICAL);
            contentSection.addView(matchList);

            ScrollView scrollView = findViewById(R.id.activity_main_scrollview);
            // Arrow and menu navigation pass true and start at the top. A rebuild in place keeps
            // scrollY and restores it once layout gives the ScrollView enough height.
            if (updateScroll) {
                scrollView.scrollTo(0, 0);
                scrollY = 0;
            } else if (scrollY > 0) {
                scrollView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                       restoreScrollPosition(scrollView, v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)
                );
            }

            TextView lastUpdateDate = findViewById(R.id.lastUpdateDate);
            LinearLayout refreshBtn = findViewById(R.id.lastUpdateRefreshView);
            ImageView refreshImage = findViewById(R.id.lastUpdateRefreshImage);

            Calendar lastUpdateCal = null;
            long lastUpdateMillis = AppUtils.getLastUpdateMillis(this, division);
            // Zero means no update has been recorded, so the date text is left unchanged and the
            // freshness colours at the end are skipped.
            if (lastUpdateMillis > 0) {
                lastUpdateCal = Calendar.getInstance();
                lastUpdateCal.setTimeInMillis(lastUpdateMillis);

                // The day name plus the formatted time; March 7 at 17:30 formats as 3/07 5:30 PM
                // when monthFirst is set, and 07/3 5:30 PM otherwise.
                String lastUpdate = AppUtils.getDayName( this, lastUpdateCal.get(Calendar.DAY_OF_WEEK), true) + " " + dateFormat.format(lastUpdateCal.getTime());
                lastUpdateDate.setText(lastUpdate);
            }

            // The busy visuals are reapplied on every rebuild while an update runs, because
            // onResume can set updateInProgress before the first rebuild. The freshness colours at
            // the end are skipped in that state.
            if (updateInProgress) {
                refreshImage.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate));
                lastUpdateTextHolder.setBackgroundResource(R.drawable.lastupdate_inprogressstatus);
                refreshBtn.setBackgroundResource(R.drawable.updatebutton_inprogressstatus);
                refreshBtn.setEnabled(false);
            } else {
                refreshImage.clearAnimation();
                refreshBtn.setEnabled(true);
            }

            // The arrows are set to -3 so that either one redraws this same message. The early
            // return still runs the finally block, but it skips AppUtils.finishPopulate at the end
            // of the method.
            if (jornada == -3) {
                previousWeek = jornada;
                nextWeek = jornada;

                TextView tv = new TextView(this);
                tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                tv.setPadding(15, 15, 15, 15);
                tv.setGravity(Gravity.CENTER);
                tv.setTypeface(null, Typeface.BOLD);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25.0f);
                tv.setText(getResources().getString(R.string.scheduleNotAvailable));
                tv.setTextColor(AppUtils.getTextColor(this, division));
                matchList.addView(tv);

                return;
            }

            // Week view: the weeks cursor is walked in its own order to find jornada and its
            // neighbours, wrapping at both ends. With weeks 1 to 17 listed, jornada 5 gives arrows
            // 4 and 6, jornada 1 gives 17 and 2, and jornada 17 gives 16 and 1. A week that is not
            // listed leaves nextWeek at 0, so the last listed week is shown instead, with arrows
            // 16 and 1.
            if (jornada < 100) {
                showingTeam = false;
                currentWeek = jornada;
                previousWeek = 0;
                nextWeek = 0;
                matchesCursor = database.getJornadas(division);
                if (matchesCursor != null && matchesCursor.moveToFirst()) {
                    int iJornada = matchesCursor.getColumnIndex("jornada");
                    // The loop repeats only through continue; every path that reaches the bottom
                    // of the body breaks.
                    while (true) {
                        int j = matchesCursor.getInt(iJornada);
                        if (j != jornada) {
                            previousWeek = j;
                            if (matchesCursor.moveToNext()) {
                                continue;
                            }
                        } else {
                            if (matchesCursor.moveToNext()) {
                                nextWeek = matchesCursor.getInt(iJornada);
                            } else {
                                nextWeek = 1;
                            }
                            // jornada was the first row, so the previous arrow wraps to the last
                            // row.
                            if (previousWeek == 0) {
                                if (matchesCursor.moveToLast()) {
                                    previousWeek = matchesCursor.getInt(iJornada);
                                }
                            }
                        }
                        if (nextWeek == 0) {
                            jornada = previousWeek;
                            currentWeek = jornada;
                            previousWeek = jornada - 1;
                            nextWeek = 1;
                        }
                        break;
                    }
                } else {
                    // With no week rows, the neighbours are computed arithmetically within 1 to
                    // 20. Week 1 gives 20 and 2, and week 20 gives 19 and 1.
                    previousWeek = jornada - 1;
                    previousWeek = (previousWeek < 1) ? 20 : previousWeek;
                    nextWeek = jornada + 1;
                    nextWeek = (nextWeek > 20) ? 1 : nextWeek;
                }
                AppUtils.closeCursor(matchesCursor);
                // The weeks cursor is closed before the same field is reused for the match rows.
                matchesCursor = null;

                // A null cursor leaves the prompt text in the header and skips the whole
                // row-building block below.
                matchesCursor = database.getMatchesForJornada(jornada, division);
                if (matchesCursor == null) {
                    TextView menuSelect_txt = findViewById(R.id.menuSelect_txt);
                    menuSelect_txt.setText(getResources().getString(R.string.pressForJornada));
                }
            } else {
                // Both arrows point at the last week shown, so either one leaves the team list and
                // returns to that week; a screen opened on a team list returns to the current week.
                nextWeek = previousWeek = currentWeek < 100 ? currentWeek : -1;
                showingTeam = true;
                // Removing the offset turns 105 into team 5, which is also stored for later
                // rebuilds.
                jornada -= 100;
                selectedTeamId = jornada;
                matchesCursor = database.getMatchesForTeam(jornada, division, true);
            }

            // Everything below runs only when the chosen cursor has at least one row. Otherwise
            // the list stays empty and the freshness colours keep their previous state.
            if (matchesCursor != null && matchesCursor.moveToFirst()) {
                Animation blinkAnimation = AnimationUtils.loadAnimation(this, R.anim.blink);

                // Column indexes are read once. The next-week cursor loaded near the end of the
                // loop reuses them, so getMatchesForJornada must keep returning the same column
                // set.
                int iMatchID = matchesCursor.getColumnIndex("match_id");
                int iNameA = matchesCursor.getColumnIndex("team_a");
                int iNameB = matchesCursor.getColumnIndex("team_b");
                int iIDA = matchesCursor.getColumnIndex("teamAID");
                int iSchedule = matchesCursor.getColumnIndex("dateandtime");
                int iJornada = matchesCursor.getColumnIndex("jornada");
                int iJornadaDetails = matchesCursor.getColumnIndex("jornadaDetails");
                int iGpoCopa = matchesCursor.getColumnIndex("grpDeCopa");
                int iTVsp = matchesCursor.getColumnIndex("TVchn");
                int iLongnameA = matchesCursor.getColumnIndex("nameA");
                int iLongnameB = matchesCursor.getColumnIndex("nameB");
                int iGoalsA = matchesCursor.getColumnIndex("goals_a");
                int iGoalsB = matchesCursor.getColumnIndex("goals_b");
                int iPenalesA = matchesCursor.getColumnIndex("penales_a");
                int iPenalesB = matchesCursor.getColumnIndex("penales_b");
                int iInProgress = matchesCursor.getColumnIndex("inProgress");
                int iStatusDateTime = matchesCursor.getColumnIndex("statusDateTime");
                int iVideoInfo = matchesCursor.getColumnIndex("vURL");
                int iDivision = matchesCursor.getColumnIndex("division");

                Calendar now = Calendar.getInstance();
                boolean hasTrophy = false;
                boolean champOfCh = false;
                boolean hasLiveMatch = false;

                String countryCode = AppUtils.getCountryCode(this);
                String languageSettings = AppUtils.getLanguage(this);
                // Any language other than es counts as English when choosing between video pairs
                // below.
                boolean languageSettingsEN = !languageSettings.equalsIgnoreCase("es");

                // The header shows the selected team's long name. It is taken from side A or side
                // B of the first row, depending on which side carries selectedTeamId.
                if (showingTeam) {
                    TextView menuSelect_txt = findViewById(R.id.menuSelect_txt);
                    String text = "";
                    if (matchesCursor.getInt(iIDA) == selectedTeamId) {
                        if (91 == division) {
                            text = StringLocalizer.localizeTeamName(matchesCursor.getString(iLongnameA), languageSettings);
                        } else {
                            text = matchesCursor.getString(iLongnameA);
                        }
                    } else {
                        if (91 == division) {
                            text = StringLocalizer.localizeTeamName(matchesCursor.getString(iLongnameB), languageSettings);
                        }else{
                            text = matchesCursor.getString(iLongnameB);
                        }
                    }
                    menuSelect_txt.setText(text);
                } else {
                    // The cursor may hold rows from other weeks, so it is advanced to the first
                    // row of currentWeek to read that week's header text, then rewound for the row
                    // loop.
                    while (matchesCursor.getInt(iJornada) != currentWeek) {
                        matchesCursor.moveToNext();
                    }
                    TextView menuSelect_txt = findViewById(R.id.menuSelect_txt);
                    menuSelect_txt.setText(StringLocalizer.localizeJornada(matchesCursor.getString(iJornadaDetails), true, this));
                    matchesCursor.moveToFirst();
                }
                do {
                    int match_id = matchesCursor.getInt(iMatchID);
                    int inProgress = matchesCursor.getInt(iInProgress);
                    int rowDivision = matchesCursor.getInt(iDivision);
                    // hasPenales is true when either side has a positive penalty count. It
                    // switches the score to the bracketed format and decides which figure picks an
                    // awarded winner.
                    boolean hasPenales = true;
                    if (matchesCursor.getInt(iPenalesA) <= 0 && matchesCursor.getInt(iPenalesB) <= 0) {
                        hasPenales = false;
                    }

                    View inflatedLayout = LayoutInflater.from(this).inflate(R.layout.template_matches, matchList,false);
                    inflatedLayout.setId(match_id);

                    // Only sections 1 and 3 open match details. The listener carries the encoded
                    // week or team so the details screen gets the same selector.
                    if( (1 == section ||  3 == section)  ){
                        final int matchId = match_id;
                        // jornada was decoded above, so the team case adds the 100 back.
                        final int jornadaOrTeam = showingTeam ? (jornada + 100) : jornada;
                        inflatedLayout.setOnClickListener(v -> openMatchDetails(scrollView, matchId, jornadaOrTeam, v));
                    }

                    int teamAResult = 0;
                    int teamBResult = 0;

                    // For finished matches (state 2) with result logos on, goals plus penalties
                    // decide the rank passed to getPositionLogoRes: 1 for the higher total, 3 for
                    // the lower, and 2 for a tie. Goals 2 and penalties 4 against goals 2 and
                    // penalties 3 gives totals 6 and 5, so side A gets 1 and side B gets 3.
                    if (usesAggregate && inProgress == 2) {
                        int totalA = matchesCursor.getInt(iGoalsA) + matchesCursor.getInt(iPenalesA);
                        int totalB = matchesCursor.getInt(iGoalsB) + matchesCursor.getInt(iPenalesB);
                        if (totalA > totalB) {
                            teamAResult = 1;
                            teamBResult = 3;
                        } else if (totalA < totalB) {
                            teamAResult = 3;
                            teamBResult = 1;
                        } else {
                            teamAResult = 2;
                            teamBResult = 2;
                        }
                    }

                    ImageView imageView = inflatedLayout.findViewById(R.id.match_hometeam_img);
                    int imgID;
                    String team = "";
                    boolean imgSet = false;
                    // With a long name, the logo is looked up by the short name. imgSet is raised
                    // only when that lookup falls back to unknown_logo, so the name then appears
                    // in place of the missing logo.
                    if (!matchesCursor.isNull(iLongnameA)) {
                        team = matchesCursor.getString(iLongnameA);
                        if (91 == division) {
                            team = StringLocalizer.localizeTeamName(team, languageSettings);
                        }
                        if (teamAResult > 0) {
                            imgID = AppUtils.getPositionLogoRes(matchesCursor.getString(iNameA), teamAResult, division);
                        } else {
                            imgID = AppUtils.getLogoRes(matchesCursor.getString(iNameA), 2, division);
                        }
                        if (imgID == R.drawable.unknown_logo) {
                            imgSet = true;
                        }
                    } else {
                        // Without a long name, the short name is a placeholder. A tag such as (L4
                        // swaps the logo for the matching level image, and the tag is cut off, so
                        // "ABC (L4)" shows as "ABC " with the level4 logo. The regex is greedy
                        // from (L to the last ), and imgSet forces the name to be visible.
                        team = matchesCursor.getString(iNameA);
                        imgID = AppUtils.getLogoRes(team, 2, division);
                        if (team.contains("(L")) {
                            if (team.contains("(L3")) {
                                imgID = AppUtils.getLogoRes("level3", 2, division);
                            } else if (team.contains("(L4")) {
                                imgID = AppUtils.getLogoRes("level4", 2, division);
                            } else if (team.contains("(L5")) {
                                imgID = AppUtils.getLogoRes("level5", 2, division);
                            } else if (team.contains("(L6")) {
                                imgID = AppUtils.getLogoRes("level6", 2, division);
                            } else if (team.contains("(L7a")) {
                                imgID = AppUtils.getLogoRes("level7a", 2, division);
                            } else if (team.contains("(L7b")) {
                                imgID = AppUtils.getLogoRes("level7b", 2, division);
                            } else if (team.contains("(L7c")) {
                                imgID = AppUtils.getLogoRes("level7c", 2, division);
                            }

                            team = team.replaceFirst("\\(L.+\\)", "");
                        }
                        imgSet = true;
                    }
                    imageView.setImageResource(imgID);

                    TextView teamName = (TextView) inflatedLayout.findViewById(R.id.match_hometeam_name);
                    // A name of TBD in any letter case is replaced by the localized string. A name
                    // is hidden only when the switch is off and a real logo was found.
                    if (showNames || imgSet) {
                        if (team.equalsIgnoreCase("TBD")) {
                            team = getResources().getString(R.string.tbd);
                        }
                        teamName.setText(team);
                    } else {
                        teamName.setVisibility(View.GONE);
                    }

                    // The away side applies the same rules with the branches in the opposite
                    // order: a null long name takes the placeholder path.
                    imageView = inflatedLayout.findViewById(R.id.match_awayteam_img);
                    imgSet = false;
                    if (matchesCursor.isNull(iLongnameB)) {
                        team = matchesCursor.getString(iNameB);
                        imgID = AppUtils.getLogoRes(team, 2, division);
                        if (team.contains("(L")) {
                            if (team.contains("(L3")) {
                                imgID = AppUtils.getLogoRes("level3", 2, division);
                            } else if (team.contains("(L4")) {
                                imgID = AppUtils.getLogoRes("level4", 2, division);
                            } else if (team.contains("(L5")) {
                                imgID = AppUtils.getLogoRes("level5", 2, division);
                            } else if (team.contains("(L6")) {
                                imgID = AppUtils.getLogoRes("level6", 2, division);
                            } else if (team.contains("(L7a")) {
                                imgID = AppUtils.getLogoRes("level7a", 2, division);
                            } else if (team.contains("(L7b")) {
                                imgID = AppUtils.getLogoRes("level7b", 2, division);
                            } else if (team.contains("(L7c")) {
                                imgID = AppUtils.getLogoRes("level7c", 2, division);
                            }
                            team = team.replaceFirst("\\(L.+\\)", "");
                        }
                        imgSet = true;
                    } else {
                        team = matchesCursor.getString(iLongnameB);
                        if (91 == division) {
                            team = StringLocalizer.localizeTeamName(team, languageSettings);
                        }

                        if (teamBResult > 0) {
                            imgID = AppUtils.getPositionLogoRes(matchesCursor.getString(iNameB), teamBResult, division);
                        } else {
                            imgID = AppUtils.getLogoRes(matchesCursor.getString(iNameB), 2, division);
                        }

                        if (imgID == R.drawable.unknown_logo) {
                            imgSet = true;
                        }
                    }
                    imageView.setImageResource(imgID);

                    teamName = (TextView) inflatedLayout.findViewById(R.id.match_awayteam_name);
                    if (showNames || imgSet) {
                        if (team.equalsIgnoreCase("TBD")) {
                            team = getResources().getString(R.string.tbd);
                        }
                        teamName.setText(team);
                    } else {
                        teamName.setVisibility(View.GONE);
                    }

                    // Group labels appear only for divisions 91 and 81 and for match ids below
                    // 621. Group ids 1 to 26 become letters by adding 64 to reach ASCII A, so 3
                    // shows as C; any other id is shown as a number.
                    if ((division == 91 || division == 81) && match_id < 621) {
                        int groupid = matchesCursor.getInt(iGpoCopa);
                        String groupString;
                        if (groupid > 0 && groupid < 27) {
                            groupString = getResources().getString(R.string.group) + " " + ((char) (groupid + 64));
                        } else {
                            groupString = getResources().getString(R.string.group) + " " + groupid;
                        }

                        TextView tvGroup = inflatedLayout.findViewById(R.id.match_group);
                        tvGroup.setVisibility(View.VISIBLE);
                        tvGroup.setText(groupString);
                    }

                    String result = "";
                    // Score text is written for every state above 0 except 3. State 12 shows the
                    // victoryAwardedTo string instead and leaves result empty. With penalties, a
                    // 2-2 draw decided 4-3 reads 2 (4) - (3) 2.
                    if (inProgress > 0 && inProgress != 3) {
                        TextView tvResults = inflatedLayout.findViewById(R.id.match_datetime_or_results);

                        if(inProgress == 12 ){
                            result = getResources().getString(R.string.victoryAwardedTo);
                            tvResults.setText(result);
                            result = "";
                        }else {
                            if (hasPenales) {
                                result = matchesCursor.getString(iGoalsA) + " (" + matchesCursor.getString(iPenalesA) + ")";
                                result += " - ";
                                result += "(" + matchesCursor.getString(iPenalesB) + ") " + matchesCursor.getString(iGoalsB);
                            } else {
                                result = matchesCursor.getString(iGoalsA) + " - " + matchesCursor.getString(iGoalsB);
                            }

                            tvResults.setText(result);
                        }
                    }
                    TextView tvDateAndProgress = inflatedLayout.findViewById(R.id.match_progress);
                    // States 0, 2 and 12 take the schedule branch below. Every other state shows a
                    // blinking status line, and each of those except 9 counts as live for the
                    // freshness check at the end.
                    if (inProgress != 0 && inProgress != 2 && inProgress != 12) {
                        if (inProgress != 9) {
                            hasLiveMatch = true;
                        }

                        String timeAgo = "";
                        // The minute counter appears only in section 1 and never for state 3. It
                        // is measured from statusDateTime and shown only while less than 6,600,000
                        // ms (110 minutes) have passed, with the inline offsets for states 6 and
                        // 7. Twenty minutes into state 6, the line reads the secondHalf string
                        // followed by - '65.
                        if ( 1 == section && inProgress != 3 ){
                            Calendar startTimeCal = AppUtils.parseMatchDate(matchesCursor.getString(iStatusDateTime), true, AppUtils.getTimeZone(division));
                            long millis = now.getTimeInMillis() - startTimeCal.getTimeInMillis();

                            long mins = 0;
                            if (millis >= 0 && millis < 6600000) {
                                mins = (millis / 60000);
                                if (inProgress == 6) { // second half starts at minute 45
                                    mins = mins + 45;
                                } else if (inProgress == 7) { // overtime starts at minute 90
                                    mins = mins + 90;
                                }
                                timeAgo = " - \'" + (mins);
                            }
                        }

                        tvDateAndProgress.setAnimation(blinkAnimation);
                        // States not listed below leave prgrss null, so the status view keeps the
                        // text from its layout.
                        String prgrss = null;

                        if (inProgress == 1) {
                            prgrss = getResources().getString(R.string.inProgress);
                        } else if (inProgress == 3) {
                            prgrss = getResources().getString(R.string.delayed);
                        } else if (inProgress == 4) {
                            prgrss = getResources().getString(R.string.firstHalf) + timeAgo;
                        } else if (inProgress == 5) {
                            prgrss = getResources().getString(R.string.halfTime);
                        } else if (inProgress == 6) {
                            prgrss = getResources().getString(R.string.secondHalf) + timeAgo;
                        } else if (inProgress == 7) {
                            prgrss = getResources().getString(R.string.overtime) + timeAgo;
                        } else if (inProgress == 8) {
                            prgrss = getResources().getString(R.string.onHold);
                        } else if (inProgress == 9) {
                            prgrss = getResources().getString(R.string.postponed);
                            // State 9 appends the score on a new line unless the score contains 0
                            // - 0.
                            if(!result.contains("0 - 0")){
                                prgrss += "\n" + result;
                            }
                        }else if (inProgress == 10) {
                            prgrss = getResources().getString(R.string.penaltyKicks);
                        }

                        if (prgrss != null) {
                            tvDateAndProgress.setText(prgrss);
                        }
                    } else {
                        Calendar calendar = AppUtils.parseMatchDate(matchesCursor.getString(iSchedule), true, AppUtils.getTimeZone(division));
                        String prgrss;
                        // In week view, a row from another week whose parsed schedule has its
                        // seconds field at 1 is labelled with its own week number. Other rows in
                        // states 0 and 2 hide the status view, and state 12 shows the awarded
                        // winner's long name.
                        if (!showingTeam && calendar.get(Calendar.SECOND) == 1 && (currentWeek != matchesCursor.getInt(iJornada))) {
                            prgrss = getResources().getString(R.string.jornada) + " " + matchesCursor.getString(iJornada);
                            tvDateAndProgress.setText(prgrss);
                        } else if (inProgress != 12) {
                            tvDateAndProgress.setVisibility(View.GONE);
                        } else {
                            // The winner is the side with more penalties when any were recorded,
                            // otherwise the side with more goals. A tie in the compared figure
                            // names side B.
                            if (hasPenales) {
                                if(matchesCursor.getInt(iPenalesA) > matchesCursor.getInt(iPenalesB)){
                                    prgrss = matchesCursor.getString(iLongnameA);
                                }else{
                                    prgrss = matchesCursor.getString(iLongnameB);
                                }
                            }else{
                                if(matchesCursor.getInt(iGoalsA) > matchesCursor.getInt(iGoalsB)){
                                    prgrss = matchesCursor.getString(iLongnameA);
                                }else{
                                    prgrss = matchesCursor.getString(iLongnameB);
                                }
                            }
                            tvDateAndProgress.setText(prgrss);
                        }

                        // Finished rows can get a video button from vURL, read as comma-separated
                        // fields. One field is a bare video id, labelled by a channel name fixed
                        // per division, and is not used in division 11. Two fields are a channel
                        // and an id. Four fields are two channel/id pairs. A value of length 5 or
                        // less, any other field count, or any exception during parsing leaves the
                        // button hidden.
                        if (inProgress == 2 || inProgress == 12) {
                            String strings[];
                            String ytChannel = "";
                            String ytVideoID = "";
                            try{
                                String videoInfo = matchesCursor.getString(iVideoInfo);
                                if(videoInfo.length() > 5 ) {
                                    strings = videoInfo.split(",");
                                    if (strings.length == 2 || strings.length == 4 || (strings.length == 1 && 11 != division) ) {
                                        if (strings.length == 1) {
                                            if (21 == division) {
                                                ytChannel = "/Liga BBVA MX";
                                            } else if (31 == division) {
                                                ytChannel = "/LaLiga";
                                            } else if (41 == division) {
                                                ytChannel = "/Major League Soccer";
                                            }
                                            ytVideoID = strings[0];
                                        }else {
                                            // With four fields, a pair tagged with the preferred
                                            // country wins. Otherwise the second pair is used for
                                            // English and the first pair for Spanish.
                                            if(strings.length != 2 ) {
                                                if( AppUtils.getPreferredCountry().equalsIgnoreCase("MX")){
                                                    // In the MX branch the two checks are not chained
                                                    // with else, so a tag on the second pair overrides a
                                                    // tag on the first.
                                                    if( strings[0].contains("(MX)")){
                                                        ytChannel = "/" + strings[0].replace("(MX)","");
                                                        ytVideoID = strings[1];
                                                    }
                                                    if( strings[2].contains("(MX)")){
                                                        ytChannel = "/" + strings[2].replace("(MX)","");
                                                        ytVideoID = strings[3];
                                                    }

                                                }else if( AppUtils.getPreferredCountry().equalsIgnoreCase("US")) {
                                                    if( strings[0].contains("(US)")){
                                                        ytChannel = "/" + strings[0].replace("(US)","");
                                                        ytVideoID = strings[1];
                                                    }else if( strings[2].contains("(US)")){
                                                        ytChannel = "/" + strings[2].replace("(US)","");
                                                        ytVideoID = strings[3];
                                                    }
                                                }

                                                if( ytVideoID.isEmpty()) {
                                                    if (languageSettingsEN) {
                                                        ytChannel = strings[2];
                                                        ytVideoID = strings[3];
                                                    } else {
                                                        ytChannel = strings[0];
                                                        ytVideoID = strings[1];
                                                    }
                                                }
                                            }else{

                                                // With two fields the id is always used, but a
                                                // country tag that does not match the preferred
                                                // country leaves the channel empty, and the button
                                                // then stays hidden.
                                                if( strings[0].contains("(MX)")){
                                                    if( AppUtils.getPreferredCountry().equalsIgnoreCase("MX")){
                                                        ytChannel = "/" + strings[0].replace("(MX)", "");
                                                    }
                                                }else if( !strings[0].contains("(US)")) {
                                                    ytChannel = strings[0];
                                                }else if( strings[0].contains("(US)")) {
                                                     if (AppUtils.getPreferredCountry().equalsIgnoreCase("US")) {
                                                        ytChannel = "/" + strings[0].replace("(US)", "");
                                                    }
                                                }
                                                ytVideoID = strings[1];
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                            }
                            try {
                                // Both channel and id must be non-empty. setSelected(true) is what
                                // lets a marquee run on a TextView set up for one.
                                if( !ytChannel.isEmpty() && !ytVideoID.isEmpty()){
                                    TextView tv = inflatedLayout.findViewById(R.id.youtube_channel);
                                    tv.setText(ytChannel);
                                    LinearLayout linearLayout = inflatedLayout.findViewById(R.id.video_button);
                                    linearLayout.setVisibility(View.VISIBLE);
                                    final String videoId = ytVideoID;
                                    linearLayout.setOnClickListener(v -> openYoutubeVideo(videoId, v));
                                    TextView textView = inflatedLayout.findViewById(R.id.youtube_channel);
                                    textView.setSelected(true);
                                }
                            } catch (Exception e) {
                            }
                        }
                    }

                    // Upcoming (0) and postponed (9) rows show the kickoff date. They also show an
                    // alarm toggle while kickoff is more than 30 minutes away, because the alarm
                    // time is the schedule minus 30 minutes, the same as in setMatchAlarm.
                    if (inProgress == 0 || inProgress == 9) {
                        if (inProgress != 3 && inProgress != 12) {
                            Calendar calendar = AppUtils.parseMatchDate(matchesCursor.getString(iSchedule), true, AppUtils.getTimeZone(division));
                            calendar.set(Calendar.MINUTE, (calendar.get(Calendar.MINUTE) - 30));

                            // Zero or negative millis means the alarm time has already passed, so
                            // the icon is hidden.
                            long millis = calendar.getTimeInMillis() - new Date().getTime();

                            ImageView alarmIcon = inflatedLayout.findViewById(R.id.match_alarm);
                            if (millis <= 0) {
                                alarmIcon.setVisibility(View.GONE);
                            } else {
                                // The icon gets id match_id + 1000 so setMatchAlarm can find it
                                // with findViewById and swap its image; the row itself already
                                // uses match_id as its view id.
                                alarmIcon.setId(match_id + 1000);
                                if (database.isAlarmSet(match_id, division)) {
                                    alarmIcon.setImageResource(R.drawable.alarm_button_activated);
                                } else {
                                    alarmIcon.setImageResource(R.drawable.alarm_button);
                                }
                                final int alarmId = match_id;
                                // The row's own division is passed rather than the screen's,
                                // because the alarm offset and the database flag are keyed by it.
                                alarmIcon.setOnClickListener((v) -> toggleMatchAlarm(alarmId, rowDivision, alarmId + 1000, v));
                            }
                            TextView tvDateTime = inflatedLayout.findViewById(R.id.match_datetime_or_results);
                            String datetime = AppUtils.formatMatchDate( this, matchesCursor.getString(iSchedule), division, false);
                            tvDateTime.setText(datetime);
                        }
                    } else {
                        ImageView alarmIcon = inflatedLayout.findViewById(R.id.match_alarm);
                        alarmIcon.setVisibility(View.GONE);
                    }

                    TextView tvTelevisoras = inflatedLayout.findViewById(R.id.match_televisoras);
                    // Channels are shown only for unfinished rows. They are hidden when the stored
                    // list is empty or when formatChannels leaves nothing for the user's country
                    // code.
                    if (inProgress != 2 && inProgress != 12) {
                        if (!matchesCursor.getString(iTVsp).equalsIgnoreCase("")) {
                            String channels = AppUtils.formatChannels(matchesCursor.getString(iTVsp), countryCode);
                            if (channels.equalsIgnoreCase("")) {
                                tvTelevisoras.setVisibility(View.GONE);
                            } else {
                                tvTelevisoras.setText(channels);
                            }
                        } else {
                            tvTelevisoras.setVisibility(View.GONE);
                        }
                    } else {
                        tvTelevisoras.setVisibility(View.GONE);
                    }

                    matchList.addView(inflatedLayout);

                    // A finished match 650 raises hasTrophy in section 3, or in divisions 81, 91,
                    // 21 to 30 and 41 to 50. A finished match 652 raises champOfCh. Either flag
                    // adds a trophy row directly after this match.
                    if( ((inProgress == 2 || inProgress == 12)&& match_id == 650) ){
                        if (3 == section) {
                            hasTrophy = true;
                        } else if (81 == division || 91 == division || ((division >= 21 && division < 31) || (division >= 41 && division < 51))) {
                            hasTrophy = true;
                        }
                    }else if( ((inProgress == 2 || inProgress == 12)&& match_id == 652) ){
                        champOfCh = true;
                    }

                    if (hasTrophy || champOfCh) {
                        LinearLayout llTrophy = new LinearLayout(this);
                        llTrophy.setOrientation(LinearLayout.HORIZONTAL);
                        llTrophy.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        llTrophy.setGravity(Gravity.CENTER);
                        llTrophy.setPadding(10, 10, 10, 10);
                        matchList.addView(llTrophy);

                        ImageView ivTrophy = new ImageView(this);
                        ivTrophy.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        ivTrophy.setPadding(0, 0, 3, 0);

                        // teamID first holds a key for getChampion, or stays empty when the
                        // champion is found another way below.
                        String teamID = "";
                        if(81 == division) {
                            ivTrophy.setImageResource(AppUtils.getLogoRes("trophy_uefach", 2, 100));
                            teamID = "";
                        }else if( 91 == division ){
                            ivTrophy.setImageResource(AppUtils.getLogoRes("trophy_worldcup", 2, 100));
                            teamID = "";
                        }else{
                            if( 1 == section ){
                                if( !champOfCh ) {
                                    ivTrophy.setImageResource(AppUtils.getLogoRes("trophy_liga", 2, division));
                                    teamID = "ligaChamp";
                                }else{
                                    ivTrophy.setImageResource(AppUtils.getLogoRes("trophy_liga_chOfCh", 2, division));
                                    teamID = "";
                                }
                            }else if( 2 == section ){
                                if( !champOfCh ) {
                                    ivTrophy.setImageResource(AppUtils.getLogoRes("trophy_ascenso", 2, division));
                                    teamID = "ascensoChamp";
                                }else{
                                    ivTrophy.setImageResource(AppUtils.getLogoRes("trophy_ascenso_chOfCh", 2, division));
                                    teamID = "";
                                }
                            }else if( 3 == section ){
                                if( !champOfCh ) {
                                    ivTrophy.setImageResource(AppUtils.getLogoRes("trophy_copa", 2, division));
                                    teamID = "copaChamp";
                                }else{
                                    ivTrophy.setImageResource(AppUtils.getLogoRes("trophy_copa_chOfCh", 2, division));
                                    teamID = "";
                                }
                            }else{
                                if( !champOfCh ) {
                                    ivTrophy.setImageResource(AppUtils.getLogoRes("trophy_femenil", 2, division));
                                    teamID = "ligaFemChamp";
                                }else{
                                    ivTrophy.setImageResource(AppUtils.getLogoRes("trophy_femenil_chOfCh", 2, division));
                                    teamID = "";
                                }
                            }
                        }
                        llTrophy.addView(ivTrophy);

                        // champion team logo
                        if (teamID.isEmpty()) {
                            // With no key, divisions 81 and 91 name the winner from goals plus
                            // penalties, with side B on a tie, and other divisions use the default
                            // logo key. With a key, getChampion supplies teamAbbr; if it finds no
                            // row, the key itself is passed to getLogoRes.
                            if( 81 == division || 91 == division ){
                                if(( matchesCursor.getInt(iGoalsA) + matchesCursor.getInt(iPenalesA) ) > ( matchesCursor.getInt(iGoalsB) + matchesCursor.getInt(iPenalesB))) {
                                    teamID = matchesCursor.getString(iNameA);
                                }else{
                                    teamID = matchesCursor.getString(iNameB);
                                }
                            }else {
                                teamID = AppUtils.getDefaultLogoKey(this, division);
                            }
                        } else {
                            teamCursor = database.getChampion(division, teamID);
                            if (teamCursor != null && teamCursor.moveToFirst()) {
                                int colIndex = teamCursor.getColumnIndex("teamAbbr");
                                teamID = teamCursor.getString(colIndex);
                            }
                            AppUtils.closeCursor(teamCursor);
                        }

                        // An empty teamID hides the whole trophy row, including the trophy image
                        // already added.
                        if (teamID.isEmpty()) {
                            llTrophy.setVisibility(View.GONE);
                        } else {
                            ivTrophy = new ImageView(this);
                            ivTrophy.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                            ivTrophy.setPadding(3, 0, 0, 0);
                            ivTrophy.setImageResource(AppUtils.getLogoRes(teamID, 2, division));
                            llTrophy.addView(ivTrophy);

                            TextView tvTrophy = new TextView(this);
                            tvTrophy.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                            tvTrophy.setPadding(0, 5, 0, 5);
                            tvTrophy.setGravity(Gravity.CENTER);
                            tvTrophy.setTypeface(null, Typeface.BOLD);
                            tvTrophy.setMaxLines(1);
                            tvTrophy.setSingleLine();
                            tvTrophy.setEllipsize(TextUtils.TruncateAt.END);
                            tvTrophy.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25.0f);
                            tvTrophy.setTextColor(AppUtils.getTrophyTextColor(this, division));
                            tvTrophy.setText(getResources().getString(R.string.congratulations   ));
                            matchList.addView(tvTrophy);
                        }
                        // Cleared so the champion row stands under match 652 alone.
                        champOfCh = false;
                    }

                    // In divisions 21, 22 and 24, when the last row of a week view is match 650,
                    // the next week's matches are appended to the same list. If that week's first
                    // row is tbd against tbd, moving to the last row makes the loop end. Otherwise
                    // a champOfChamps banner is added, and moveToPrevious parks the cursor before
                    // the first row so the loop's moveToNext lands on it.
                    if (matchesCursor.isLast() && match_id == 650 && !showingTeam) {
                        if( (division == 21 || division == 22 || division == 24) ) {
                            AppUtils.closeCursor(matchesCursor);
                            // jornada advances too, so click listeners on the appended rows carry
                            // the next week.
                            jornada = currentWeek + 1;
                            matchesCursor = database.getMatchesForJornada(jornada, division);
                            if (matchesCursor != null && matchesCursor.moveToFirst()) {
                                if (matchesCursor.getString(iNameA).equalsIgnoreCase("tbd") && matchesCursor.getString(iNameB).equalsIgnoreCase("tbd")) {
                                    matchesCursor.moveToLast();
                                } else {
                                    TextView tv = new TextView(this);
                                    LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                    llp.setMargins(0, 5, 0, 10);
                                    tv.setLayoutParams(llp);
                                    tv.setGravity(Gravity.CENTER);
                                    tv.setBackgroundResource(R.drawable.gray_rect);
                                    tv.setTextSize(20);
                                    tv.setPadding(0, 10, 0, 10);
                                    tv.setTypeface(Typeface.create("sans-serif-black", Typeface.NORMAL));
                                    tv.setTextColor(getResources().getColor(R.color.white));
                                    tv.setText(getResources().getString(R.string.champOfChamps));
                                    matchList.addView(tv);
                                    matchesCursor.moveToPrevious();
                                }
                                hasTrophy = false;
                            }
                        }
                    }
                } while (matchesCursor != null && matchesCursor.moveToNext());
                // The last cursor used by the loop, which may be the next-week one, is closed
                // before the resting-team query reuses the field.
                AppUtils.closeCursor(matchesCursor);

                // Applies in week view only, for currentWeek below 50, outside section 3, and
                // except divisions 41 and 44. Only the first resting team from getRestingTeams is
                // shown, with its logo, plus its name when the switch is on.
                if( !showingTeam ) {
                    if ( currentWeek < 50 && 3 != section ) {
                        if( (division != 41) && (division != 44 ) ) {
                            matchesCursor = database.getRestingTeams(division, currentWeek);
                            if (matchesCursor != null && matchesCursor.moveToFirst()) {
                                int iTeamAbbr = matchesCursor.getColumnIndex("abbr");
                                int iTeamName = matchesCursor.getColumnIndex("name");

                                LinearLayout llRests = new LinearLayout(this);
                                llRests.setOrientation(LinearLayout.HORIZONTAL);
                                llRests.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                llRests.setGravity(Gravity.CENTER);
                                llRests.setPadding(10, 10, 10, 20);
                                matchList.addView(llRests);

                                ImageView ivTrophy = new ImageView(this);
                                ivTrophy.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                ivTrophy.setPadding(0, 0, 3, 0);
                                ivTrophy.setImageResource(AppUtils.getLogoRes(matchesCursor.getString(iTeamAbbr), 2, division));
                                llRests.addView(ivTrophy);

                                TextView tvRests = new TextView(this);
                                tvRests.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                tvRests.setTextColor(getResources().getColor(R.color.black));
                                tvRests.setTextScaleX(1.3f);
                                tvRests.setTypeface(null, Typeface.BOLD);
                                String restsText;
                                if (showNames) {
                                    restsText = matchesCursor.getString(iTeamName) + "\n" + getString(R.string.rests);
                                } else {
                                    restsText = getString(R.string.rests);
                                }

                                tvRests.setText(restsText);
                                llRests.addView(tvRests);
                            }
                        }
                    }
                }

                // Freshness uses a 5-minute window when any live row was drawn, and 120 minutes
                // otherwise. An update 3 minutes old is good in both cases; one 30 minutes old
                // shows the warning state only when a match is live.
                if (lastUpdateCal != null) {
                    Calendar upToDate = Calendar.getInstance();
                    upToDate.add(Calendar.MINUTE, hasLiveMatch ? -5 : -120);
                    if (!updateInProgress) {
                        if (lastUpdateCal.compareTo(upToDate) >= 0 ) {
                            lastUpdateTextHolder.setBackgroundResource(R.drawable.lastupdate_goodstatus);
                            refreshBtn.setBackgroundResource(R.drawable.updatebutton_goodstatus);
                        } else {
                            lastUpdateTextHolder.setBackgroundResource(R.drawable.lastupdate_warningstatus);
                            refreshBtn.setBackgroundResource(R.drawable.updatebutton_warningstatus);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Errors are only logged; rows added before the failure stay on screen.
            Log.e("Matches.populateView", e.toString());
        } finally {
            AppUtils.closeCursor(matchesCursor);
            AppUtils.closeCursor(teamCursor);
            AppUtils.closeDatabase(database);
        }

        AppUtils.finishPopulate(this);
    }

    /**
     * Rebuilds in place with the current selector, adding 100 back for a team, and keeps the
     * scroll position.
     */
    private void refreshMatchesView() {
        populateView(showingTeam ? selectedTeamId + 100 : currentWeek, false);
    }

    /**
     * Switches to the busy state only if AppUtils.tryStartUpdate accepts the request.
     * onDivisionChanged later clears it.
     */
    private void startDbUpdateFromDrawer(DrawerLayout drawer, LinearLayout refreshButton, ImageView refreshImage, View view) {
        // The drawer closes whether or not tryStartUpdate accepts the request.
        drawer.closeDrawers();
        if (AppUtils.tryStartUpdate(context, 100, false)) {
            updateInProgress = true;
            lastUpdateTextHolder.setBackgroundResource(R.drawable.lastupdate_inprogressstatus);
            refreshButton.setBackgroundResource(R.drawable.updatebutton_inprogressstatus);
            refreshImage.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rotate));
            refreshButton.setEnabled(false);
        }
    }

    /**
     * Saves the switch for this division and rebuilds in place, so names appear or disappear at
     * once.
     */
    private void onOptionSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        AppUtils.saveOptionSwitch(this, isChecked, division);
        populateView(showingTeam ? selectedTeamId + 100 : currentWeek, false);
    }

    private void openSettingsFromBar(View view) {
        final Intent intentSettings = new Intent(context, SettingsActivity.class);
        intentSettings.putExtra("division", division).putExtra("parent", "matches");
        startActivity(intentSettings);
        AppUtils.overrideTransition(((Activity) context), R.anim.move_in_from_right, R.anim.move_out_to_left); // opening activity from right to left
    }

    /**
     * Past 50 px of scroll, the bottom menu slides down by its own height and the last-update
     * container slides right by the text holder's width. Back under 50 px, both return to 0.
     * headerVisible limits this to one animation per crossing rather than one per scroll event,
     * and a value of exactly 50 changes nothing.
     */
    private void onScrollToggleBottomMenu(View view, int x, int y, int px, int py) {
        ObjectAnimator slideDown;
        ObjectAnimator slideRight;

        if (headerVisible && y > 50) {
            headerVisible = false;
            slideDown = ObjectAnimator.ofFloat(bottomMenu, "TranslationY", bottomMenu.getHeight());
            slideRight = ObjectAnimator.ofFloat(lastUpdateContainer, "TranslationX", lastUpdateTextHolder.getWidth());
            slideDown.setDuration(700);
            slideRight.setDuration(700);
            slideDown.start();
            slideRight.start();
        } else {
            if (!headerVisible && y < 50) {
                headerVisible = true;
                slideDown = ObjectAnimator.ofFloat(bottomMenu, "TranslationY", 0);
                slideRight = ObjectAnimator.ofFloat(lastUpdateContainer, "TranslationX", 0);
                slideDown.setDuration(700);
                slideRight.setDuration(700);
                slideDown.start();
                slideRight.start();
            }
        }
    }

    private void openSettingsFromNav(View view) {
        final Intent intentSettings = new Intent(context, SettingsActivity.class);
        intentSettings.putExtra("division", division).putExtra("parent", "matches");
        startActivity(intentSettings);
        AppUtils.overrideTransition(((Activity) context), R.anim.move_in_from_right, R.anim.move_out_to_left); // opening activity from right to left
    }

    private void showPreviousWeek(View view) {
        populateView(previousWeek, true);
    }

    private void showNextWeek(View view) {
        populateView(nextWeek, true);
    }

    /**
     * Runs on every layout pass. scrollTo is limited by the content height, so scrollY is cleared
     * only once the list has grown tall enough to reach it.
     */
    private void restoreScrollPosition(ScrollView scrollView, View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (scrollY > 0) {
            scrollView.scrollTo(0, scrollY);
            if (scrollView.getScrollY() >= scrollY) {
                scrollY = 0;
            }
        }
    }

    /**
     * teamOrWeek is put as a long, the type onCreate reads back, and yPosition carries the current
     * scroll offset.
     */
    private void openMatchDetails(ScrollView scrollView, int matchId, int contextId, View v) {
        int scrollYPosition = scrollView != null ? scrollView.getScrollY() : 0;
        Intent intent = new Intent(context, MatchDetailsActivity.class).putExtra("parent", "matches").putExtra("division", division)
                .putExtra("matchID", matchId).putExtra("teamOrWeek", (long) contextId).putExtra("yPosition", scrollYPosition);
        context.startActivity(intent);
        AppUtils.overrideTransition(((Activity) context), R.anim.move_in_from_right, R.anim.move_out_to_left); // opening activity from rigth to left
    }

    /**
     * The vnd.youtube URI targets an installed app. If startActivity throws, typically
     * ActivityNotFoundException when nothing handles the URI, the youtu.be web link is tried
     * instead, and a toast reports when both fail.
     */
    private void openYoutubeVideo(String videoId, View v) {
        try{
            Intent intentApp = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
            startActivity(intentApp);
        }catch (Exception e){
            try{
                Intent intentBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://youtu.be/" + videoId));
                startActivity(intentBrowser);
            }catch (Exception e2){
                Toast.makeText(this, getResources().getString(R.string.errorPlayingYoutube), Toast.LENGTH_LONG).show();
            }
        }
    }

    private void toggleMatchAlarm(int matchId, int division, int alarmViewId, View v) {
        setMatchAlarm(matchId, division, alarmViewId);
    }

    /**
     * Reached only through runOnUiThread in onSubscriptionCompleted.
     */
    private void refreshAfterSubscription(String sku, long purchaseTimeMillis) {
        subscriptions.enableCategory(sku, purchaseTimeMillis);
    }

    /**
     * Same busy state as the drawer path, without a drawer to close. 100 is also the update id
     * that onDivisionChanged accepts.
     */
    private void startDbUpdateFromRefresh(LinearLayout refreshButton, ImageView refreshImage, View view) {
        if (AppUtils.tryStartUpdate(context, 100, false)) {
            updateInProgress = true;
            lastUpdateTextHolder.setBackgroundResource(R.drawable.lastupdate_inprogressstatus);
            refreshButton.setBackgroundResource(R.drawable.updatebutton_inprogressstatus);
            refreshImage.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rotate));
            refreshButton.setEnabled(false);
        }
    }

    /**
     * Runs only when getPendingCount returns 0. It sleeps on a thread of its own for up to 61
     * one-second polls while AppUtils.isUpdating is set. It then restarts this screen with the same
     * encoded week or team and the same scroll position.
     */
    @Override
    public void onNewCategoryEnabled() {
        try {
            SubscriptionManager subscriptionHelper = subscriptions;
            if (subscriptionHelper.getPendingCount() == 0) {
                // The wait runs on its own thread so that Thread.sleep does not block the screen.
                new Thread(() -> {
                    try {
                        int tries = 0;

                        // Wait for updates to finish
                        while (AppUtils.isUpdating(context)) {
                            Thread.sleep(1000);
                            if (tries == 60) {
                                break;
                            }
                            tries++;
                        }

                        // Go to Matches Activity
                        Intent intent = new Intent(context, MatchesActivity.class).putExtra("parent", "matches").putExtra("division", division).putExtra("teamOrWeek", (long) (showingTeam ? selectedTeamId + 100 : currentWeek)).putExtra("yPosition", scrollY);
                        // finish and startActivity are posted to the UI thread; the new instance
                        // rebuilds the list from the extras.
                        runOnUiThread(() -> {
                            finish();
                            startActivity(intent);
                        });
                    } catch (Exception e) {
                        Log.e("newCategoryEnabled", e.toString());
                    }
                }).start();
            }
        } catch (Exception e) {
            Log.e("newCategoryEnabled", e.toString());
        }
    }

    @Override
    public void onSubscriptionsChanged() {
        // Do nothing
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Check if navigation is open to let menu handle interactions
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // While the drawer is open, swipes and header toggling are skipped so the drawer gets the
        // gesture.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            return super.dispatchTouchEvent(event);
        }

        // Swipe action left or right? Go to another screen
        Intent previous;
        int previousDivision;
        // Swiping back goes, in section 3, to the matches screen returned by getMatchesDivisionFor
        // for section 2, and otherwise to this division's table. The forward target depends on
        // division and section, with getMatchesDivisionFor given the target section number.
        if( 3 == section ){
            previous = new Intent(context, MatchesActivity.class);
            previousDivision = AppUtils.getMatchesDivisionFor(division, 2);
        }else {
            previous = new Intent(context, TablaGeneralActivity.class);
            previousDivision = division;
        }
        previous.putExtra("division", previousDivision);

        Intent next;
        int nextDivision;
        if (81 == division || 91 == division) {
            next = new Intent(context, StatisticsActivity.class);
            nextDivision = division;
        } else if (1 == section) {
            next = new Intent(context, HomeActivity.class);
            nextDivision = division;
        } else if (2 == section) {
            if (22 != division) {
                next = new Intent(context, MatchesActivity.class);
                nextDivision = AppUtils.getMatchesDivisionFor(division, 3);
            } else {
                next = new Intent(context, TablaGeneralActivity.class);
                nextDivision = AppUtils.getMatchesDivisionFor(division, 4);
            }
        } else if (3 == section) {
            next = new Intent(context, TablaGeneralActivity.class);
            nextDivision = AppUtils.getMatchesDivisionFor(division, 4);
        } else {
            if (24 == division) {
                next = new Intent(context, TransfersActivity.class);
            } else {
                next = new Intent(context, ForecastsActivity.class);
            }
            nextDivision = AppUtils.getMatchesDivisionFor(division, 1);
        }
        next.putExtra("division", nextDivision);

        // handleSwipe decides whether the event is a swipe and starts the matching intent; a
        // consumed swipe ends dispatch here.
        if (AppUtils.handleSwipe(event, this, next, previous)) {
            return true;
        }

        // Toggle menu on scroll
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && event.getAction() == MotionEvent.ACTION_UP) {
            ScrollView scrollView = findViewById(R.id.activity_main_scrollview);

            ObjectAnimator slideDown, slideRight;
            if (headerVisible && scrollView.getScrollY() > 50) {
                headerVisible = false;
                slideDown = ObjectAnimator.ofFloat(bottomMenu, "TranslationY", bottomMenu.getHeight());
                slideRight = ObjectAnimator.ofFloat(lastUpdateContainer, "TranslationX", lastUpdateTextHolder.getWidth());
            } else {
                if (!headerVisible && scrollView.getScrollY() < 50) {
                    headerVisible = true;
                    slideDown = ObjectAnimator.ofFloat(bottomMenu, "TranslationY", 0);
                    slideRight = ObjectAnimator.ofFloat(lastUpdateContainer, "TranslationX", 0);
                } else {
                    return super.dispatchTouchEvent(event);
                }
            }

            slideDown.setDuration(700);
            slideRight.setDuration(700);
            slideDown.start();
            slideRight.start();
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context menu ids are the selectors themselves: week numbers, and team ids plus 100. Ids
        // of 0 or below, such as the submenu item, are ignored.
        if (item.getItemId() > 0) {
            populateView(item.getItemId(), true);
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppUtils.applyTheme(this);
        setContentView(R.layout.activity_default);
        AppUtils.registerAppListener(this);

        // Billing connects, with this activity as callback, only when subscriptions need checking.
        // onResume repeats this and onStop releases the client.
        if (subscriptions.needToCheckSubscriptions()) {
            subscriptions.connectBillingClient();
            subscriptions.setCallback(this);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // teamOrWeek holds the encoded selector. A team value of 100 or more lands in currentWeek
        // and populateView decodes it; a missing extra gives -1, the current week.
        currentWeek = (int) getIntent().getLongExtra("teamOrWeek", -1);
        scrollY = getIntent().getIntExtra("yPosition", 0);
        division = getIntent().getIntExtra("division", -1);
        // Without a division extra, the saved division is used, or the default when none was
        // saved.
        if (division == -1) {
            AppUtils.setCurrentLeague(this, 0);
            division = AppUtils.savedDivision == -1 ? AppUtils.defaultDivision : AppUtils.savedDivision;
        }
        AppUtils.savedDivision = division;
        section = division % 10;

        try {
            ActionBar actionBar = this.getSupportActionBar();
            Objects.requireNonNull(actionBar);
            actionBar.setTitle(AppUtils.getDivisionTitle(division));
        } catch (Exception NullPointerException) {
            Log.e("MatchesActivity", "getSupportActionBar error: " + NullPointerException.toString());
        }

        toolbar.setBackgroundResource(AppUtils.getToolbarBackground(this, division));
        setTitle(getResources().getString(R.string.matches));
        toolbar.setTitleTextColor(AppUtils.getTextColor(this, division));
        toolbar.setSubtitleTextColor(AppUtils.getTextColor(this, division));
        String subtitle;
        if (division == 81) {
            subtitle = getString(R.string.uefaChLgTitles);
        } else {
            if (division == 91) {
                subtitle = getString(R.string.worldcup);
            } else {
                subtitle = AppUtils.getDivisionName(division);
            }
        }
        toolbar.setSubtitle(subtitle);

        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.drawer_menu_nav_view);
        AppUtils.setupNavigationMenu(this, navigationView);
        navigationView.setNavigationItemSelectedListener(this);

        // The navigation item for this screen's own section is hidden; for section 3 its header
        // item is hidden as well.
        MenuItem menuItem = null;
        if (1 == section) { // liga
            menuItem = navigationView.getMenu().findItem(R.id.nav_liga_matches);
        } else if (4 == section){
            menuItem = navigationView.getMenu().findItem(R.id.nav_ligafemenil_matches);
        } else if (3 == section) { // copa
            MenuItem ligaHeaderView = navigationView.getMenu().findItem(R.id.navheader_copa);
            if( ligaHeaderView != null ){
                ligaHeaderView.setVisible(false);
            }
            menuItem = navigationView.getMenu().findItem(R.id.nav_copa_matches);
        } else if (2 == section){ // ascenso
            menuItem = navigationView.getMenu().findItem(R.id.nav_ascenso_matches);
        }
        if( menuItem != null ){
            menuItem.setVisible(false);
        }

        ConstraintLayout layout = findViewById(R.id.content_section);
        layout.setPadding(AppUtils.dpToPx(this, 16.0f), AppUtils.dpToPx(this, 8.0f), AppUtils.dpToPx(this, 16.0f), AppUtils.dpToPx(this, 45.0f));
        layout.setBackgroundResource(AppUtils.getToolbarBackground(this, division));

        LinearLayout headerLayout = findViewById(R.id.content_header_section);
        // The inflated header provides the selector text and the two arrows wired below.
        LayoutInflater.from(this).inflate(R.layout.header_tab_and_arrows, headerLayout, true);
        headerLayout.setVisibility(View.VISIBLE);

        bottomMenu = findViewById(R.id.bottom_menu_options);
        bottomMenu.setVisibility(View.VISIBLE);
        lastUpdateContainer = findViewById(R.id.lastUpdateContainer);
        lastUpdateContainer.setVisibility(View.VISIBLE);
        lastUpdateTextHolder = findViewById(R.id.lastUpdateTextHolder);
        lastUpdateTextHolder.bringToFront();

        final LinearLayout refreshButton = findViewById(R.id.lastUpdateRefreshView);
        final ImageView refreshImage = findViewById(R.id.lastUpdateRefreshImage);
        refreshButton.setOnClickListener((v) -> startDbUpdateFromRefresh(refreshButton, refreshImage, v));

        findViewById(R.id.nav_button_settings).setOnClickListener((v) -> openSettingsFromNav(v));

        findViewById(R.id.nav_button_update_db).setOnClickListener((v) -> startDbUpdateFromDrawer(drawer, refreshButton, refreshImage, v));

        LinearLayout optionSwitchContainer = findViewById(R.id.optionSwitch_container);
        optionSwitchContainer.setVisibility(View.VISIBLE);
        optionSwitchContainer.bringToFront();

        SwitchCompat switchCompat = findViewById(R.id.optionSwitch);
        if (AppUtils.isOptionSwitchOn(this, division)) {
            switchCompat.setChecked(true);
        }
        // The listener is attached after the initial setChecked, so restoring the saved state does
        // not trigger a save and rebuild.
        switchCompat.setOnCheckedChangeListener((buttonView, isChecked) -> onOptionSwitchChanged(buttonView, isChecked));

        if (1 == section) {
            ImageView imageView = findViewById(R.id.settings);
            imageView.setVisibility(View.VISIBLE);
            imageView.bringToFront();
            imageView.setOnClickListener((v) -> openSettingsFromBar(v));
        }

        // From API 23, scroll changes drive the header toggle; older versions use
        // dispatchTouchEvent instead.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            ScrollView.OnScrollChangeListener listener  = (v, x, y, px, py) -> onScrollToggleBottomMenu(v, x, y, px, py);
            ((ScrollView) findViewById(R.id.activity_main_scrollview)).setOnScrollChangeListener(listener);
        }

        RelativeLayout headerBackground = findViewById(R.id.header_tab_and_arrows);
        headerBackground.setBackgroundResource(AppUtils.getToolbarBackground(this, division));

        RelativeLayout menuSelectLayout = findViewById(R.id.menuSelect_RL);
        TextView tvMenuSelect = findViewById(R.id.menuSelect_txt);

        tvMenuSelect.setText(getResources().getString(R.string.pressForJornada));

        // A tap opens the same context menu that a long press would.
        menuSelectLayout.setOnClickListener(this::openContextMenu);
        registerForContextMenu(menuSelectLayout);

        ImageView ivPrevious = findViewById(R.id.select_previous);
        ivPrevious.setOnClickListener((v) -> showPreviousWeek(v));
        registerForContextMenu(ivPrevious);

        ImageView ivNext = findViewById(R.id.select_next);
        ivNext.setOnClickListener((v) -> showNextWeek(v));
        registerForContextMenu(ivNext);

        requestReviewIfNeeded();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        try {
            String language = AppUtils.getLanguage(this);

            // Only the header selector gets items. The arrows are registered too, but a long press
            // on them adds no items here.
            if (v.getId() == R.id.menuSelect_RL) {
                String title = 3 == section ? getResources().getString(R.string.chooseStageOrTeam) : getResources().getString(R.string.chooseWeekOrTeam);
                menu.setHeaderTitle(title);

                database = new MatchDatabase(this);
                database.open();

                // Fill context menu with teams
                matchesCursor = database.getTeams(division);
                if (matchesCursor != null) {
                    if (matchesCursor.moveToFirst()) {
                        SubMenu subMenu = menu.addSubMenu(getResources().getString(R.string.orderByTeam) + " >");
                        int iID = matchesCursor.getColumnIndex("teamId");
                        int iLongName = matchesCursor.getColumnIndex("name");

                        do {
                            int teamId = matchesCursor.getInt(iID);
                            // Rows with a null id or a tbd name are skipped. The others get id
                            // teamId + 100, so onContextItemSelected can pass the id straight to
                            // populateView.
                            if (!matchesCursor.isNull(iID) && !matchesCursor.getString(iLongName).equalsIgnoreCase("tbd")) {
                                teamId = teamId + 100;
                                String teamName = matchesCursor.getString(iLongName);
                                if (91 == division) {
                                    teamName = StringLocalizer.localizeTeamName(teamName, language);
                                }
                                subMenu.add(Menu.NONE, teamId, Menu.NONE, teamName);
                            }
                        } while (matchesCursor.moveToNext());
                    }
                    AppUtils.closeCursor(matchesCursor);
                }

                // Fill context menu with jornadas
                matchesCursor = database.getJornadas(division);
                if (matchesCursor != null && matchesCursor.moveToFirst()) {
                    int iJornada = matchesCursor.getColumnIndex("jornada");
                    int iJornadaDetail = matchesCursor.getColumnIndex("details");
                    do {
                        int id = matchesCursor.getInt(iJornada);
                        // Week items use the week number as both id and order, so they sort by
                        // week.
                        menu.add(Menu.NONE, id, id, StringLocalizer.localizeJornada(matchesCursor.getString(iJornadaDetail), false, this));
                    } while (matchesCursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Log.e("Matches.createCtxtMenu", e.toString());
        } finally {
            AppUtils.closeCursor(matchesCursor);
            AppUtils.closeDatabase(database);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        AppUtils.unregisterAppListener(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_share) {
            LinearLayout hiddenLayout = findViewById(R.id.ad_layout);
            AppUtils.shareScreenshot(this, ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0), (LinearLayout) findViewById(R.id.tagviewlayout), null, hiddenLayout, false);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        AppUtils.onPauseAds();

        AdView adView = findViewById(R.id.theads_layout);
        // The ad height is saved only while the ad is visible and the ad mode is 0.
        if (adView.getVisibility() == View.VISIBLE && AppUtils.getAdMode(context) == 0) {
            AppUtils.saveAdHeight(this, adView.getHeight());
        }
        AppUtils.onPauseStats();
        // Cursors and database are closed here too, since a failed rebuild or alarm toggle might
        // have left them open.
        AppUtils.closeCursor(matchesCursor);
        AppUtils.closeCursor(teamCursor);
        AppUtils.closeDatabase(database);

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtils.onResumeTracking(this);

        if (subscriptions.needToCheckSubscriptions()) {
            subscriptions.attachActivity(this); subscriptions.connectBillingClient();
            subscriptions.setCallback(this);
        }

        // If the database is not populated, the splash screen starts and this screen finishes, but
        // the rest of onResume still runs.
        database = new MatchDatabase(this);
        if (!database.isPopulated()) {
            startActivity(new Intent(this, SplashscreenActivity.class));
            finish();
        }
        // A division below 1 falls back the same way as in onCreate.
        if (division < 1) {
            AppUtils.setCurrentLeague(this, 0);
            division = AppUtils.savedDivision == -1 ? AppUtils.defaultDivision : AppUtils.savedDivision;
        }
        AppUtils.savedDivision = division;
        section = division % 10;

        // Read on each resume, so a settings change applies on return.
        monthFirst = AppUtils.isMonthFirst(this);
        AppUtils.logScreen(this);

        // isUpdateDue or isUpdating puts the refresh button in its busy state until onDivisionChanged
        // clears it.
        updateInProgress = false;
        if (AppUtils.isUpdateDue(this, division, false) || AppUtils.isUpdating(this)) {
            updateInProgress = true;
        }
        // The list is rebuilt on every resume with scrollY kept, so returning from details or
        // settings shows current data at the same position.
        populateView(showingTeam ? selectedTeamId + 100 : currentWeek, false);

        subscriptions.confirmSubscription(division);
    }

    @Override
    public void onStop() {
        subscriptions.releaseBillingClient();
        super.onStop();
    }

    @Override
    public void onSubscriptionsConnected(boolean success) {
        // Existing subscriptions are checked whatever the success flag says; errors are only
        // logged.
        try {
            subscriptions.checkExistingSubs();
        } catch (Exception e) {
            Log.e("subscriptionsConnected", e.toString());
        }
    }

    @Override
    public void onSubscriptionCompleted(String sku, long purchaseTimeMillis) {
        try {
            // Enabling the category is posted to the UI thread.
            runOnUiThread(() -> refreshAfterSubscription(sku, purchaseTimeMillis));
        } catch (Exception e) {
            Log.e("subscriptionCompleted", e.toString());
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        AppUtils.handleNavigationItem(this, item);
        return true;
    }

    @Override
    public void onDivisionChanged(int updatedDivision) {
        // A refresh happens for update id 100, for this division, or while this screen shows an
        // update as running, and it clears the busy state. Updates for other divisions are ignored
        // otherwise. runOnUiThread keeps the rebuild on the main thread whichever thread reports.
        if (updatedDivision == 100 || updatedDivision == division || updateInProgress) {
            updateInProgress = false;
            runOnUiThread(() -> refreshMatchesView());
        }
    }

    /**
     * Toggles the alarm of one match, using the database flag to decide between cancelling and
     * scheduling.
     */
    private void setMatchAlarm(int matchId, int division, int alarmViewId) {
        SimpleDateFormat formatter = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
        int alarmId;
        String text;
        Intent intent;
        AlarmManager alarmManager;
        PendingIntent pendingIntent;

        // The per-division offset gives the same match id in different divisions different request
        // codes.
        int divisionOffset = AppUtils.notificationId(division);
        String languageSettings = AppUtils.getLanguage(this);
        try {
            database = new MatchDatabase(this);
            database.open();

            alarmId = matchId + divisionOffset;

            if (database.isAlarmSet(matchId, division)) {
                intent = new Intent(getApplicationContext(), AlarmHandler.class).setAction("SET_ALARM_ACTION").putExtra("matchInfo", "");
                intent.putExtra("matchID", (alarmId)).setData(Uri.parse("tracker://" + (alarmId)));

                alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

                // FLAG_IMMUTABLE exists only from API 23, so older versions use
                // FLAG_UPDATE_CURRENT alone.
                if (android.os.Build.VERSION.SDK_INT > 22) {
                    pendingIntent = PendingIntent.getBroadcast(this, alarmId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    pendingIntent.cancel();
                } else {
                    pendingIntent = PendingIntent.getBroadcast(this, alarmId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    pendingIntent.cancel();
                }

                alarmManager.cancel(pendingIntent);
                database.setAlarm(matchId, "false", division);
                database.close();

                ImageView imageView = findViewById(alarmViewId);
                imageView.setImageResource(R.drawable.alarm_button);
            } else {
                matchesCursor = database.getMatchDetails(matchId, division);
                if (matchesCursor != null && matchesCursor.moveToFirst()) {

                    int iSchedule = matchesCursor.getColumnIndex("dateandtime");
                    int iIDA = matchesCursor.getColumnIndex("team_a");
                    int iIDB = matchesCursor.getColumnIndex("team_b");
                    int iLongnameA = matchesCursor.getColumnIndex("nameA");
                    int iLongnameB = matchesCursor.getColumnIndex("nameB");

                    Calendar calendar;
                    try {
                        calendar = AppUtils.parseMatchDate(matchesCursor.getString(iSchedule), true, AppUtils.getTimeZone(division));
                        if (calendar == null) return;
                    } catch (Exception e) {
                        Toast.makeText(this, getResources().getString(R.string.problemOccurred), Toast.LENGTH_LONG).show();
                        AppUtils.closeCursor(matchesCursor);
                        AppUtils.closeDatabase(database);

                        return;
                    }

                    String team;
                    String textA;
                    // Placeholder names lose their (L tag, and a null long name without a tag
                    // becomes the tbd string, giving text such as "A VS B".
                    if (matchesCursor.isNull(iLongnameA)) {
                        team = matchesCursor.getString(iIDA);
                        if (!team.contains("(L")) {
                            textA = getResources().getString(R.string.tbd) + " VS ";
                        } else {
                            textA = team.replaceFirst("\\(L.+\\)", "") + " VS ";
                        }
                    } else {
                        team = matchesCursor.getString(iLongnameA);
                        if (91 == division) {
                            team = StringLocalizer.localizeTeamName(team, languageSettings);
                        }
                        textA =  team + " VS ";
                    }

                    String textB;
                    if (matchesCursor.isNull(iLongnameB)) {
                        team = matchesCursor.getString(iIDB);
                        if (team.contains("(L")) {
                            textB = team.replaceFirst("\\(L.+\\)", "");
                        } else {
                            textB = getResources().getString(R.string.tbd);
                        }
                    } else {
                        team = matchesCursor.getString(iLongnameB);
                        if (91 == division) {
                            team = StringLocalizer.localizeTeamName(team, languageSettings);
                        }
                        textB = team;
                    }

                    text = textA + textB;

                    // The notification text keeps the kickoff time, formatted before 30 minutes
                    // are taken off for the alarm. Kickoff at 20:00 with the clock at 19:00 gives
                    // an alarm at 19:30 and a delay of 1,800,000 ms.
                    String fullDateTime = formatter.format(calendar.getTime());
                    calendar.set(Calendar.MINUTE, (calendar.get(Calendar.MINUTE) - 30));

                    long millis = calendar.getTimeInMillis() - new Date().getTime();
                    // When less than 30 minutes remain before kickoff, or kickoff has passed, only
                    // a toast is shown; the finally block still closes the cursor and database.
                    if (millis < 0) {
                        Toast.makeText(this, text + " " + getResources().getString(R.string.matchStartedOrAboutTo), Toast.LENGTH_LONG).show();
                        return;
                    }

                    String title;
                    if (81 == division) {
                        title = getString(R.string.uefaChLgTitles);
                    } else if (91 == division) {
                        title = getString(R.string.worldcup);
                    } else {
                        title = AppUtils.getDivisionName(division);
                    }

                    // Same component, action and tracker data as the cancel path, so a later tap
                    // matches this PendingIntent.
                    intent = new Intent(getApplicationContext(), AlarmHandler.class).setAction("SET_ALARM_ACTION").putExtra("matchInfo", (fullDateTime) + " - " + text + " (" + title + ")");
                    intent.putExtra("matchID", (alarmId)).setData(Uri.parse("tracker://" + (alarmId)));

                    // The database flag and the icon change only when AppUtils.scheduleAlarm reports
                    // success, so they never show an alarm that was not scheduled.
                    if (AppUtils.scheduleAlarm(this, intent, millis, alarmId, true)) {
                        database.setAlarm(matchId, "true", division);

                        ImageView imageView = findViewById(alarmViewId);
                        imageView.setImageResource(R.drawable.alarm_button_activated);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("Helper.setAlarm", e.toString());
        } finally {
            AppUtils.closeCursor(matchesCursor);
            AppUtils.closeDatabase(database);
        }
    }

    private void requestReviewIfNeeded() {
        // A review is requested only on API 21 and above and when shouldRequestReview allows it;
        // requestReviewFlow completes asynchronously.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (AppUtils.shouldRequestReview(this)) {
                ReviewManager manager = ReviewManagerFactory.create(this);
                manager.requestReviewFlow().addOnCompleteListener(task -> launchReviewFlow(manager, task));
            }
        }
    }

    private static void ignoreReviewResult(Task<Void> completedTask) {
        // Nothing to do once the review flow completes
    }

    /**
     * A failed request does nothing and leaves the review pending for a later attempt. On success
     * the flow is launched and the pending flag is cleared at once, without waiting for the flow
     * to finish, since the flow's result does not say whether a review was left.
     */
    private void launchReviewFlow(ReviewManager manager, Task<ReviewInfo> requestTask) {
        if (requestTask.isSuccessful()) {
            ReviewInfo reviewInfo = requestTask.getResult();
            Task<Void> flowTask = manager.launchReviewFlow(this, reviewInfo);
            AppUtils.setReviewPending(this, false);
            flowTask.addOnCompleteListener((flowCompleted) -> ignoreReviewResult(flowCompleted));
        }
    }

}
