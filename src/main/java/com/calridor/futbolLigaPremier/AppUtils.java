/*
 * Holds static state and helpers shared by the screens. setCurrentLeague derives the league id,
 * its code and the colour-theme division from one number, and most helpers compute from a division
 * number whose tens digit is the league and whose units digit is the section. tryStartUpdate
 * downloads the held divisions into MatchDatabase on a worker thread, guarded by the static
 * updating flag, and stamps each one's time in the default shared preferences. When the download
 * ends, it calls every registered screen that implements DivisionListener on the main thread. The
 * name helpers read appContext, so setCurrentLeague or applyTheme must have run before them.
 */
package com.calridor.futbolLigaPremier;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import util.DivisionListener;

/**
 * The app's shared helper: current league and theme, the data update, dates, logos, navigation,
 * swipes, sharing and reminders. Ads and analytics are services that are not rebuilt here; only
 * the app's own rule for the ad area is.
 */
public class AppUtils {

    /**
     * League ids are 1000 plus the league code, so this is league code 1, the fallback
     * setCurrentLeague uses for league 0.
     */
    public static final int freeLeagueId = 1001;
    public static final String freeLeagueCode = "1";
    public static final int defaultDivision = 11;
    /**
     * Changed together with currentLeagueCode in setCurrentLeague; the code is always the id minus
     * 1000, as text.
     */
    public static int currentLeagueId = freeLeagueId;
    public static String currentLeagueCode = freeLeagueCode;
    /** The division whose colours the screens use. */
    public static int colorTheme = defaultDivision;
    /** The division last shown by a match screen, -1 until set. */
    public static int savedDivision = -1;

    /** Divisions the app knows (league code * 10 + section). */
    private static final int[] divisions = {11, 21, 22, 23, 24, 31, 41, 44, 81, 91};
    /** An update older than this is due again. */
    private static final long refreshWindowMillis = 120 * 60 * 1000L;
    /**
     * Screens between registerAppListener and unregisterAppListener; since the list is static, a
     * screen that never unregisters stays referenced here.
     */
    private static final List<Activity> appListeners = new ArrayList<>();
    /**
     * Volatile so the worker thread's reset to false is seen by other threads; the test-and-set
     * itself happens under the class lock in tryStartUpdate.
     */
    private static volatile boolean updating = false;
    private static Context appContext = null;
    /**
     * Start of the current gesture, kept from ACTION_DOWN to ACTION_UP in handleSwipe; one pair is
     * shared by every screen.
     */
    private static float swipeStartX;
    private static float swipeStartY;

    /* league and theme */

    public static void setCurrentLeague(Context context, int league) {
        appContext = context.getApplicationContext();
        // Example: league 1004 gives code "4" and theme 41, while league 0 gives 1001, "1" and
        // theme 11.
        currentLeagueId = (league == 0) ? freeLeagueId : league;
        currentLeagueCode = Integer.toString(currentLeagueId - 1000);
        colorTheme = (currentLeagueId - 1000) * 10 + 1;
    }

    public static void applyTheme(Activity activity) {
        appContext = activity.getApplicationContext();
        activity.setTheme(R.style.AppTheme);
    }

    public static int getLeagueId(int division) {
        // Example: 23 has section 3 and gives league 1002; 25 has section 5 and gives 0, as do 5
        // and 100.
        int section = division % 10;
        return (division > 10 && division < 100 && section >= 1 && section <= 4) ? 1000 + division / 10 : 0;
    }

    public static String getLeagueName(int leagueId) {
        // A league's name is the name of its first section, e.g. 1003 reads division 31.
        return getDivisionName((leagueId - 1000) * 10 + 1);
    }

    public static int getDivisionNameRes(int division) {
        // The string is found by name at run time, e.g. "division_22"; a division with no such
        // string gets the app name.
        int res = appContext.getResources().getIdentifier("division_" + division, "string", appContext.getPackageName());
        return (res == 0) ? R.string.app_name : res;
    }

    public static String getDivisionName(int division) {
        return appContext.getString(getDivisionNameRes(division));
    }

    public static String getDivisionTitle(int division) {
        // An invalid division gives league 0, whose computed division -9999 has no string, so the
        // title becomes the app name.
        return getLeagueName(getLeagueId(division));
    }

    public static int getMatchesDivisionFor(int division, int section) {
        // Keeps the league digit and swaps in the section, e.g. theme 41 with section 4 gives 44.
        return (division / 10) * 10 + section;
    }

    /** The league's own background colour (divisionBackground_<league code>). */
    public static int getToolbarBackground(Context context, int division) {
        // Only the league digit names the colour, so every section of a league shares it; e.g. 22
        // looks up "divisionBackground_2".
        int res = context.getResources().getIdentifier("divisionBackground_" + division / 10, "color", context.getPackageName());
        return (res == 0) ? R.color.divisionBackground : res;
    }

    public static int getToolbarTextColor(Context context, int division) {
        // The division argument does not change the result; every division gets divisionText, as
        // in the two methods below.
        return context.getResources().getColor(R.color.divisionText);
    }

    public static int getTextColor(Context context, int division) {
        return context.getResources().getColor(R.color.divisionText);
    }

    public static int getTrophyTextColor(Context context, int division) {
        return context.getResources().getColor(R.color.divisionText);
    }

    public static int dpToPx(Context context, float dp) {
        // Rounds to the nearest pixel, e.g. 100 dp at density 2.75 gives 275.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /* screens: listeners, ads and analytics */

    public static void registerAppListener(Activity activity) {
        synchronized (appListeners) {
            appListeners.add(activity);
        }
        // Sets the ad area as soon as the screen registers, so a screen opened while No Ads is
        // current never shows it.
        showAdArea(activity);
    }

    public static void unregisterAppListener(Activity activity) {
        synchronized (appListeners) {
            appListeners.remove(activity);
        }
    }

    public static void onResumeTracking(Activity activity) {
        showAdArea(activity);
    }

    /** Ads service: not rebuilt. */
    public static void onPauseAds() {
    }

    /** Analytics service: not rebuilt. */
    public static void onPauseStats() {
    }

    /** Analytics service: not rebuilt. */
    public static void logScreen(Activity activity) {
    }

    /** Ads service: not rebuilt. */
    public static void finishPopulate(Activity activity) {
    }

    /** 1 while the No Ads subscription is current, else 0. */
    public static int getAdMode(Context context) {
        // Builds a new SubscriptionManager on every call, and both registration and each resume
        // call this.
        return new SubscriptionManager(context).isLeagueSubscriptionCurrent("0", false) ? 1 : 0;
    }

    public static void saveAdHeight(Context context, int height) {
        prefs(context).edit().putInt("adHeight", height).apply();
    }

    private static void showAdArea(Activity activity) {
        View adArea = activity.findViewById(R.id.ad_layout);
        if (adArea != null) {
            // The ad area is visible only in mode 0 and removed from layout otherwise.
            adArea.setVisibility(getAdMode(activity) == 0 ? View.VISIBLE : View.GONE);
        }
    }

    public static boolean shouldRequestReview(Context context) {
        return prefs(context).getBoolean("reviewPending", true);
    }

    public static void setReviewPending(Context context, boolean pending) {
        prefs(context).edit().putBoolean("reviewPending", pending).apply();
    }

    /* data update */

    public static boolean isUpdating(Context context) {
        // The context is not read: the flag is one per process, shared by all divisions.
        return updating;
    }

    public static void setUpdating(Context context, boolean busy) {
        updating = busy;
    }

    public static long getLastUpdateMillis(Context context, int division) {
        return prefs(context).getLong("lastUpdate_" + division, 0L);
    }

    /** When the app was installed or last updated. */
    public static long getLastUpdateStamp(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
        } catch (Exception e) {
            return 0L;
        }
    }

    /** Starts an update when the division's data is older than the refresh window or never loaded. */
    public static boolean isUpdateDue(Context context, int division, boolean userRequested) {
        long lastUpdate = getLastUpdateMillis(context, division);
        // Example: data stamped 90 minutes ago is inside the 120-minute window and returns false,
        // while a stamp of 0 or one 121 minutes old goes on to tryStartUpdate, which still refuses
        // while another update runs.
        if (lastUpdate > 0 && System.currentTimeMillis() - lastUpdate < refreshWindowMillis) {
            return false;
        }
        return tryStartUpdate(context, division, userRequested);
    }

    /**
     * Downloads each held division (100 = all) in the background unless an update runs. When it
     * ends, every registered DivisionListener hears of it; a failed user request shows a toast.
     */
    public static boolean tryStartUpdate(Context context, int division, boolean userRequested) {
        // Test and set under one lock, so two callers arriving together cannot both start a
        // download.
        synchronized (AppUtils.class) {
            if (updating) {
                return false;
            }
            updating = true;
        }
        // The worker keeps only the application context, not the screen that asked.
        final Context app = context.getApplicationContext();
        final Handler mainThread = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            boolean loaded = downloadDivisions(app, division);
            // Cleared before the listeners run, so a listener may start another update from its
            // callback.
            updating = false;
            // Toasts and listener callbacks touch views, so they are posted to the main looper.
            mainThread.post(() -> {
                if (!loaded && userRequested) {
                    Toast.makeText(app, app.getString(R.string.updateFailed), Toast.LENGTH_LONG).show();
                }
                List<Activity> listeners;
                synchronized (appListeners) {
                    // The copy is walked, so a screen that registers or unregisters during a
                    // callback does not change the list mid-loop.
                    listeners = new ArrayList<>(appListeners);
                }
                for (Activity listener : listeners) {
                    // Each listener gets the requested division, which is 100 after a full update,
                    // not each division loaded.
                    if (listener instanceof DivisionListener) {
                        ((DivisionListener) listener).onDivisionChanged(division);
                    }
                }
            });
        }).start();
        return true;
    }

    private static boolean downloadDivisions(Context context, int division) {
        SharedPreferences settings = prefs(context);
        // A "dataServerUrl" preference overrides the built-in base address; each file is the base
        // plus the division and ".json", e.g. base + "22.json".
        String url = settings.getString("dataServerUrl", context.getString(R.string.data_server_url));
        MatchDatabase database = new MatchDatabase(context);
        try {
            for (int held : database.getDivisions()) {
                // 100 takes every division in the leagues table, any other value only that one; a
                // division not held downloads nothing and still returns true.
                if (division != 100 && held != division) {
                    continue;
                }
                // Each division is replaced in its own transaction, so if the third download
                // fails, the first two stay replaced and stamped while the rest keep their old
                // rows.
                database.replaceDivision(held, new JSONObject(download(url + held + ".json")));
                // The stamp is written only after the rows are stored, so a division whose
                // download failed stays due.
                settings.edit().putLong("lastUpdate_" + held, System.currentTimeMillis()).apply();
            }
            return true;
        } catch (Exception e) {
            Log.e("AppUtils.update", e.toString());
            // A network error, a non-200 status or malformed JSON all end the loop here and report
            // false.
            return false;
        } finally {
            closeDatabase(database);
        }
    }

    private static String download(String address) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(20000);
        try {
            // Any code but 200, redirects included, becomes an exception that downloadDivisions
            // reports as a failed update.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + connection.getResponseCode() + " for " + address);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                // Reads until read returns -1 at the end of the stream; a read into a non-empty
                // buffer blocks rather than return 0.
                for (int read; (read = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, read);
                }
            }
            // The body is decoded as UTF-8 whatever charset the server declares.
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /** Clears the downloaded data and opens the start screen, which loads it again. */
    public static void reloadDatabase(Activity activity) {
        MatchDatabase database = new MatchDatabase(activity);
        try {
            // Only the data tables are emptied; the alarms, leagues and settings tables keep their
            // rows.
            database.clearDownloadedData();
        } finally {
            closeDatabase(database);
        }
        SharedPreferences.Editor editor = prefs(activity).edit();
        // Removing the stamps makes every known division due again, so the next isUpdateDue
        // downloads regardless of the window.
        for (int division : divisions) {
            editor.remove("lastUpdate_" + division);
        }
        editor.apply();
        // Finished after starting the splash screen, so Back cannot return to a screen showing the
        // cleared data.
        activity.startActivity(new Intent(activity, SplashscreenActivity.class));
        activity.finish();
    }

    /** The week of the next match not yet played, else the last week; -3 without a schedule. */
    public static int getCurrentWeek(int division, Context context) {
        MatchDatabase database = new MatchDatabase(context);
        try {
            return database.getCurrentWeek(division);
        } finally {
            closeDatabase(database);
        }
    }

    public static void closeCursor(Cursor cursor) {
        // Accepts null and an already closed cursor, so finally blocks can call it without checks.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    public static void closeDatabase(MatchDatabase database) {
        if (database != null) {
            database.close();
        }
    }

    /* settings */

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getLanguage(Context context) {
        // Only two languages: Spanish when the device language is Spanish, English for all others.
        return Locale.getDefault().getLanguage().equalsIgnoreCase("es") ? "es" : "en";
    }

    /** The TV region. */
    public static String getCountryCode(Context context) {
        // Taken from the device locale, not from a setting; the context is not read.
        return getPreferredCountry();
    }

    public static String getPreferredCountry() {
        return Locale.getDefault().getCountry();
    }

    public static boolean isMonthFirst(Context context) {
        // Until "monthFirst" is saved, month-first is the default only when the device locale's
        // country is the US.
        return prefs(context).getBoolean("monthFirst", getPreferredCountry().equalsIgnoreCase("US"));
    }

    /** The names switch: team names shown beside the logos. */
    public static boolean isOptionSwitchOn(Context context, int division) {
        // Saved per division, e.g. "optionSwitch_21", and on by default.
        return prefs(context).getBoolean("optionSwitch_" + division, true);
    }

    public static void saveOptionSwitch(Context context, boolean on, int division) {
        prefs(context).edit().putBoolean("optionSwitch_" + division, on).apply();
    }

    /** Winner, draw and loser logos for finished matches. */
    public static boolean isResultLogosEnabled(Context context, int division) {
        return prefs(context).getBoolean("resultLogos_" + division, false);
    }

    /* dates */

    /** Match times are stored in the league's local time. */
    public static String getTimeZone(int division) {
        // Keyed on the league digit only, so all sections of a league share a zone; e.g. 23 gives
        // Mexico City and 91 falls to UTC.
        switch (division / 10) {
            case 1: return "Europe/London";
            case 2: return "America/Mexico_City";
            case 3:
            case 8: return "Europe/Madrid";
            case 4: return "America/New_York";
            default: return "UTC";
        }
    }

    /** Reads "yyyy-MM-dd HH:mm:ss" in the given zone; toLocal gives it in the device's zone. */
    public static Calendar parseMatchDate(String date, boolean toLocal, String timeZone) {
        try {
            // A new formatter per call, since SimpleDateFormat keeps state and is not thread-safe;
            // Locale.ENGLISH keeps the digits ASCII.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            format.setTimeZone(TimeZone.getTimeZone(timeZone));
            // The parsed instant is the same either way; only the calendar's zone changes, and
            // with it fields such as hour and weekday.
            Calendar calendar = toLocal ? Calendar.getInstance() : Calendar.getInstance(TimeZone.getTimeZone(timeZone));
            calendar.setTime(format.parse(date));
            return calendar;
        } catch (Exception e) {
            Log.e("parseMatchDate", String.valueOf(e));
            // Unparsable text gives null, which formatMatchDate turns into "".
            return null;
        }
    }

    public static String formatMatchDate(Context context, String date, int division, boolean longForm) {
        Calendar calendar = parseMatchDate(date, true, getTimeZone(division));
        if (calendar == null) {
            return "";
        }
        // Example: month 3, day 9 at 20:05 local gives "3/09 8:05 PM" month-first and "09/3 8:05
        // PM" otherwise, after the weekday name; longForm picks the full weekday over the short
        // one.
        SimpleDateFormat format = new SimpleDateFormat(isMonthFirst(context) ? "M/dd h:mm a" : "dd/M h:mm a", Locale.ENGLISH);
        return getDayName(context, calendar.get(Calendar.DAY_OF_WEEK), !longForm) + " " + format.format(calendar.getTime());
    }

    public static String getDayName(Context context, int dayOfWeek, boolean abbreviated) {
        DateFormatSymbols symbols = new DateFormatSymbols(new Locale(getLanguage(context)));
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 and indexes the symbol arrays directly; their slot
        // 0 is unused.
        return (abbreviated ? symbols.getShortWeekdays() : symbols.getWeekdays())[dayOfWeek];
    }

    /** "Season 2026-27"; a season starts in July. */
    public static String seasonLabel(Context context, int division) {
        Calendar today = Calendar.getInstance();
        // Months before July belong to the season that began the year before, so January to June
        // of year N start season N-1.
        int start = today.get(Calendar.YEAR) - (today.get(Calendar.MONTH) < Calendar.JULY ? 1 : 0);
        // The second year is reduced to two padded digits, so a season starting in 2099 reads
        // "2099-00".
        return context.getString(R.string.season) + " " + start + "-" + String.format(Locale.ENGLISH, "%02d", (start + 1) % 100);
    }

    /* logos and texts */

    /** The drawable named logo_<key> when the app has one, else unknown_logo. */
    public static int getLogoRes(String key, int size, int division) {
        try {
            // Reflection over the generated drawable fields finds the resource by name, with the
            // key lowercased as resource names require; size and division do not affect the
            // lookup.
            return R.drawable.class.getField("logo_" + key.toLowerCase(Locale.ROOT)).getInt(null);
        } catch (Exception e) {
            return R.drawable.unknown_logo;
        }
    }

    /** position 1 winner, 2 draw, 3 loser: logo_<key>_<position> when there is one. */
    public static int getPositionLogoRes(String key, int position, int division) {
        int logo = getLogoRes(key + "_" + position, 2, division);
        // Example: key "abc" with position 1 tries logo_abc_1, then logo_abc, then falls to
        // unknown_logo.
        return (logo == R.drawable.unknown_logo) ? getLogoRes(key, 2, division) : logo;
    }

    /** The league champion's logo key, "" when there is none. */
    public static String getDefaultLogoKey(Context context, int division) {
        MatchDatabase database = new MatchDatabase(context);
        Cursor champion = null;
        try {
            champion = database.getChampion(division, "ligaChamp");
            // Only the first row is read; no "ligaChamp" row for the division gives "".
            return (champion != null && champion.moveToFirst()) ? champion.getString(champion.getColumnIndex("teamAbbr")) : "";
        } finally {
            closeCursor(champion);
            closeDatabase(database);
        }
    }

    public static int eventIcon(String event) {
        // Matching ignores case, and any unlisted code, an empty one included, shows the goal
        // icon.
        switch (event.toUpperCase(Locale.ROOT)) {
            case "AG": return R.drawable.event_own_goal;
            case "PF": return R.drawable.event_penalty_missed;
            case "TA": return R.drawable.event_yellow;
            case "TR":
            case "DT": return R.drawable.event_red;
            case "IN": return R.drawable.event_sub_in;
            case "OUT": return R.drawable.event_sub_out;
            default: return R.drawable.event_goal;
        }
    }

    /** Keeps untagged channels and those tagged "(XX)" for the given country, without the tag. */
    public static String formatChannels(String channels, String country) {
        StringBuilder shown = new StringBuilder();
        // A tag is any two word characters in parentheses, anywhere in the channel text.
        Pattern tag = Pattern.compile("\\((\\w\\w)\\)");
        for (String channel : channels.split(",")) {
            Matcher tagged = tag.matcher(channel);
            if (tagged.find()) {
                if (!tagged.group(1).equalsIgnoreCase(country)) {
                    continue;
                }
                // Example: "A (US), B (MX), C" with country "mx" gives "B, C".
                channel = channel.replace(tagged.group(0), "");
            }
            channel = channel.trim();
            if (!channel.isEmpty()) {
                shown.append(shown.length() > 0 ? ", " : "").append(channel);
            }
        }
        return shown.toString();
    }

    /* reminders */

    /** Added to a match id, gives the reminder's notification id and request code. */
    public static int notificationId(int division) {
        // Example: division 22 and match 157 give 220157; the ids stay distinct across divisions
        // while match ids stay below 10000.
        return division * 10000;
    }

    public static boolean scheduleAlarm(Context context, Intent intent, long millisFromNow, int requestCode, boolean allowWhileIdle) {
        try {
            // The PendingIntent is keyed by request code and intent, so scheduling again with the
            // same pair replaces the earlier alarm, and FLAG_UPDATE_CURRENT takes the new extras.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            long triggerAt = System.currentTimeMillis() + millisFromNow;
            // Both are wall-clock wake-ups; setAndAllowWhileIdle may fire during Doze, whereas set
            // can be deferred until the device wakes, and neither is exact.
            if (allowWhileIdle) {
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
            }
            return true;
        } catch (Exception e) {
            Log.e("scheduleAlarm", e.toString());
            // Any failure is logged and reported as false instead of being thrown.
            return false;
        }
    }

    /* navigation */

    public static void overrideTransition(Activity activity, int enter, int exit) {
        activity.overridePendingTransition(enter, exit);
    }

    /** division -1 adds no extra. */
    public static void startActivityWithAnimation(Activity activity, Class<?> screen, int enter, int exit, int division) {
        Intent intent = new Intent(activity, screen);
        if (division != -1) {
            intent.putExtra("division", division);
        }
        activity.startActivity(intent);
        overrideTransition(activity, enter, exit);
    }

    /** Hides the match sections that the current league does not have. */
    public static void setupNavigationMenu(Activity activity, NavigationView navigationView) {
        Menu menu = navigationView.getMenu();
        // Each item is shown only when the theme's league has that section among the known
        // divisions; e.g. theme 41 shows only the section 1 and section 4 items.
        menu.findItem(R.id.nav_liga_matches).setVisible(hasDivision(getMatchesDivisionFor(colorTheme, 1)));
        menu.findItem(R.id.nav_ascenso_matches).setVisible(hasDivision(getMatchesDivisionFor(colorTheme, 2)));
        menu.findItem(R.id.navheader_copa).setVisible(hasDivision(getMatchesDivisionFor(colorTheme, 3)));
        menu.findItem(R.id.nav_copa_matches).setVisible(hasDivision(getMatchesDivisionFor(colorTheme, 3)));
        menu.findItem(R.id.nav_ligafemenil_matches).setVisible(hasDivision(getMatchesDivisionFor(colorTheme, 4)));
    }

    private static boolean hasDivision(int division) {
        for (int known : divisions) {
            if (known == division) {
                return true;
            }
        }
        return false;
    }

    public static void handleNavigationItem(Activity activity, MenuItem item) {
        // An id not listed below starts nothing, but the drawer still closes.
        int id = item.getItemId();
        int enter = R.anim.move_in_from_right;
        int exit = R.anim.move_out_to_left;
        if (id == R.id.nav_help) {
            startActivityWithAnimation(activity, HelpActivity.class, enter, exit, -1);
        } else if (id == R.id.nav_subscriptions) {
            startActivityWithAnimation(activity, SubscriptionsActivity.class, enter, exit, -1);
        } else if (id == R.id.nav_liga_matches) {
            startActivityWithAnimation(activity, MatchesActivity.class, enter, exit, getMatchesDivisionFor(colorTheme, 1));
        } else if (id == R.id.nav_ascenso_matches) {
            startActivityWithAnimation(activity, MatchesActivity.class, enter, exit, getMatchesDivisionFor(colorTheme, 2));
        } else if (id == R.id.nav_copa_matches) {
            startActivityWithAnimation(activity, MatchesActivity.class, enter, exit, getMatchesDivisionFor(colorTheme, 3));
        } else if (id == R.id.nav_ligafemenil_matches) {
            startActivityWithAnimation(activity, MatchesActivity.class, enter, exit, getMatchesDivisionFor(colorTheme, 4));
        }
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        if (drawer != null) {
            drawer.closeDrawer(GravityCompat.START);
        }
    }

    /** A horizontal fling starts next (to the left) or previous (to the right). */
    public static boolean handleSwipe(MotionEvent event, Activity activity, Intent next, Intent previous) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            swipeStartX = event.getX();
            swipeStartY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            float dx = event.getX() - swipeStartX;
            float dy = event.getY() - swipeStartY;
            // The fling must travel more than 100 dp sideways and over twice its vertical
            // distance; e.g. at density 3, dx -350 px and dy 100 px pass both tests and start
            // next.
            if (Math.abs(dx) > dpToPx(activity, 100) && Math.abs(dx) > 2 * Math.abs(dy)) {
                if (dx < 0) {
                    activity.startActivity(next);
                    overrideTransition(activity, R.anim.move_in_from_right, R.anim.move_out_to_left);
                } else {
                    activity.startActivity(previous);
                    overrideTransition(activity, R.anim.move_in_from_left, R.anim.move_out_to_right);
                }
                return true;
            }
        }
        // Returns true only for a recognised fling, so the caller can let views handle all other
        // events.
        return false;
    }

    /** Draws the screen with the tag shown and the ad hidden into a PNG and offers it. */
    public static void shareScreenshot(Activity activity, View screen, LinearLayout tag, View hidden, LinearLayout ad, boolean showAd) {
        // The old visibilities are saved first, so the finally block restores exactly them whether
        // or not the capture fails.
        int tagVisibility = (tag != null) ? tag.getVisibility() : View.GONE;
        int adVisibility = (ad != null) ? ad.getVisibility() : View.GONE;
        int hiddenVisibility = (hidden != null) ? hidden.getVisibility() : View.GONE;
        try {
            if (tag != null) tag.setVisibility(View.VISIBLE);
            if (ad != null && !showAd) ad.setVisibility(View.GONE);
            if (hidden != null) hidden.setVisibility(View.GONE);
            // Measure and layout at the current size apply the visibility changes at once, before
            // draw, instead of on the next frame.
            screen.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.EXACTLY));
            screen.layout(screen.getLeft(), screen.getTop(), screen.getRight(), screen.getBottom());
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));

            File folder = new File(activity.getCacheDir(), "share");
            folder.mkdirs();
            // The same name every time, so each share overwrites the previous image.
            File image = new File(folder, "screenshot.png");
            try (OutputStream out = new FileOutputStream(image)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // The authority must match the FileProvider's; the read grant lets the receiving app
            // open the content URI.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", image);
            Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(send, activity.getString(R.string.shareWith)));
        } catch (Exception e) {
            Log.e("shareScreenshot", e.toString());
        } finally {
            if (tag != null) tag.setVisibility(tagVisibility);
            if (ad != null) ad.setVisibility(adVisibility);
            if (hidden != null) hidden.setVisibility(hiddenVisibility);
        }
    }
}
