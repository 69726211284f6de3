/*
 * Keeps the downloaded match data in one SQLite file built from two table lists. onCreate creates
 * every table and seeds leagues with the default division, and onUpgrade drops only the data
 * tables before running onCreate again. replaceDivision maps a division's JSON document onto the
 * data tables. The read methods return cursors that join matches, standings and resting rows to
 * teams by division plus abbreviation or id. Every read goes through query, which binds all
 * arguments as strings, and callers must close the returned cursors.
 */
package com.calridor.futbolLigaPremier;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The app's one database. Downloaded rows (one JSON document per division, see replaceDivision) live
 * in the data tables, each row tagged with its division. Alarms, the divisions held and the league
 * settings live in their own tables, so an update or a clear keeps them.
 */
public class MatchDatabase extends SQLiteOpenHelper {

    private static final String databaseName = "matches.db";
    /**
     * Raising this runs onUpgrade on the next open, which empties every downloaded table until the
     * next update.
     */
    private static final int databaseVersion = 1;

    /** Text / int columns that are never NULL: a NULL (JSON null or a missing key) becomes the default. */
    private static final String notNullText = " TEXT NOT NULL ON CONFLICT REPLACE DEFAULT ''";
    /**
     * ON CONFLICT REPLACE on a NOT NULL column stores the DEFAULT instead of failing, so a row
     * with "goals_a": null stores 0 and insertOrThrow does not throw.
     */
    private static final String notNullInt = " INTEGER NOT NULL ON CONFLICT REPLACE DEFAULT 0";

    /** Downloaded tables: name, column definitions. Every one has a "division" column. */
    private static final String[][] dataTables = {
        {"teams", "division INTEGER, teamId INTEGER, abbr TEXT COLLATE NOCASE, name TEXT"},
        {"jornadas", "division INTEGER, jornada INTEGER, details" + notNullText},
        {"matches", "division INTEGER, match_id INTEGER, jornada" + notNullInt + ", jornadaDetails" + notNullText
                + ", team_a" + notNullText + ", team_b" + notNullText + ", dateandtime" + notNullText + ", statusDateTime" + notNullText
                + ", inProgress" + notNullInt + ", goals_a" + notNullInt + ", goals_b" + notNullInt + ", penales_a" + notNullInt + ", penales_b" + notNullInt
                + ", grpDeCopa" + notNullInt + ", TVchn" + notNullText + ", vURL" + notNullText
                + ", amarillas_a" + notNullInt + ", amarillas_b" + notNullInt + ", rojas_a" + notNullInt + ", rojas_b" + notNullInt
                + ", esquina_a" + notNullInt + ", esquina_b" + notNullInt + ", tiros_a" + notNullInt + ", tiros_b" + notNullInt
                + ", al_arco_a" + notNullInt + ", al_arco_b" + notNullInt + ", offside_a" + notNullInt + ", offside_b" + notNullInt
                + ", faltas_a" + notNullInt + ", faltas_b" + notNullInt + ", posecion_a" + notNullInt + ", posecion_b" + notNullInt},
        {"events", "division INTEGER, match_id INTEGER, ord INTEGER, team TEXT, person TEXT, event" + notNullText + ", eventTime" + notNullText},
        {"lineups", "division INTEGER, match_id INTEGER, indexNo INTEGER, person TEXT"},
        {"standings", "division INTEGER, teamId INTEGER, jugados" + notNullInt + ", ganados" + notNullInt + ", empatados" + notNullInt
                + ", perdidos" + notNullInt + ", tiros" + notNullInt + ", tirosAlArco" + notNullInt + ", gAnotados" + notNullInt + ", gRecibidos" + notNullInt
                + ", faltas" + notNullInt + ", amarillas" + notNullInt + ", rojas" + notNullInt},
        {"resting", "division INTEGER, jornada INTEGER, abbr TEXT COLLATE NOCASE"},
        {"champions", "division INTEGER, title TEXT, teamAbbr TEXT"},
    };

    /** Tables kept apart from downloaded rows. */
    private static final String[][] ownTables = {
        {"alarms", "division INTEGER NOT NULL, match_id INTEGER NOT NULL, PRIMARY KEY (division, match_id)"},
        {"leagues", "division INTEGER PRIMARY KEY"},
        {"settings", "code INTEGER PRIMARY KEY"},
    };

    /** All match columns plus the teams' long names and ids; NULL where a side is no team abbreviation. */
    private static final String matchSelect =
            "SELECT m.*, ta.name AS nameA, tb.name AS nameB, ta.teamId AS teamAID, tb.teamId AS teamBID"
            + " FROM matches m"
            + " LEFT JOIN teams ta ON ta.division = m.division AND ta.abbr = m.team_a"
            + " LEFT JOIN teams tb ON tb.division = m.division AND tb.abbr = m.team_b"
            + " WHERE m.division = ? ";

    public MatchDatabase(Context context) {
        super(context, databaseName, null, databaseVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String[] table : dataTables) {
            // IF NOT EXISTS lets onUpgrade call onCreate while the own tables still exist.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + table[0] + " (" + table[1] + ")");
        }
        for (String[] table : ownTables) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + table[0] + " (" + table[1] + ")");
        }
        // OR IGNORE keeps the rerun from onUpgrade from failing on the primary key, and a fresh
        // database holds division 11 as its one division to download.
        db.execSQL("INSERT OR IGNORE INTO leagues (division) VALUES (?)", new Object[]{AppUtils.defaultDivision});
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Downloaded rows are fetched again by the next update; alarms, leagues and settings stay.
        for (String[] table : dataTables) {
            // Dropping and recreating applies any changed column list in dataTables.
            db.execSQL("DROP TABLE IF EXISTS " + table[0]);
        }
        onCreate(db);
    }

    /** Opens the writable database. May be called many times; queries also open it on demand. */
    public void open() {
        getWritableDatabase();
    }

    private Cursor query(String sql, Object... args) {
        String[] arguments = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            // rawQuery binds only strings; an INTEGER column compared with one converts it, so
            // "22" still matches division 22.
            arguments[i] = String.valueOf(args[i]);
        }
        return getReadableDatabase().rawQuery(sql, arguments);
    }

    private boolean exists(String sql, Object... args) {
        Cursor cursor = query(sql, args);
        try {
            // True when the query yields at least one row; the cursor is closed either way.
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    public boolean isPopulated() {
        // A match row from any division counts.
        return exists("SELECT 1 FROM matches LIMIT 1");
    }

    public Cursor getJornadas(int division) {
        return query("SELECT jornada, details FROM jornadas WHERE division = ? ORDER BY jornada", division);
    }

    public Cursor getMatchesForJornada(int jornada, int division) {
        // Matches with the same time are ordered by match id, so the order is stable.
        return query(matchSelect + "AND m.jornada = ? ORDER BY m.dateandtime, m.match_id", division, jornada);
    }

    public Cursor getMatchesForTeam(int teamId, int division, boolean ascending) {
        String direction = ascending ? "ASC" : "DESC";
        // The team is matched through the teams join on either side, so a side whose abbreviation
        // has no team row never matches; both sort keys take the same direction.
        return query(matchSelect + "AND (ta.teamId = ? OR tb.teamId = ?) ORDER BY m.dateandtime " + direction
                + ", m.match_id " + direction, division, teamId, teamId);
    }

    public Cursor getMatchDetails(int matchId, int division) {
        return query(matchSelect + "AND m.match_id = ?", division, matchId);
    }

    public Cursor getTeams(int division) {
        return query("SELECT teamId, name, abbr FROM teams WHERE division = ? ORDER BY name", division);
    }

    public Cursor getRestingTeams(int division, int jornada) {
        // Rowid order keeps the resting teams in insertion order, that is, their order in the
        // document; name is NULL when the abbreviation has no team row.
        return query("SELECT r.abbr AS abbr, t.name AS name FROM resting r"
                + " LEFT JOIN teams t ON t.division = r.division AND t.abbr = r.abbr"
                + " WHERE r.division = ? AND r.jornada = ? ORDER BY r.rowid", division, jornada);
    }

    public Cursor getChampion(int division, String title) {
        return query("SELECT teamAbbr FROM champions WHERE division = ? AND title = ?", division, title);
    }

    /** Standings columns plus the team's abbr and name. allTeams orders the division by points, then goal difference. */
    public Cursor queryStandings(String teamId, int division, boolean allTeams) {
        // Points are computed in the query, 3 per win and 1 per draw; e.g. 5 wins and 2 draws give
        // 17.
        String sql = "SELECT s.*, t.abbr AS abbr, t.name AS name, (s.ganados * 3 + s.empatados) AS points"
                + " FROM standings s LEFT JOIN teams t ON t.division = s.division AND t.teamId = s.teamId"
                + " WHERE s.division = ?";
        if (allTeams) {
            // Ties on points go to goal difference, then goals scored, then team name.
            return query(sql + " ORDER BY points DESC, (s.gAnotados - s.gRecibidos) DESC, s.gAnotados DESC, t.name",
                    division);
        }
        return query(sql + " AND s.teamId = ?", division, teamId);
    }

    public Cursor getMatchEvents(int matchId, int division) {
        return query("SELECT team, person, event, eventTime FROM events WHERE division = ? AND match_id = ?"
                + " ORDER BY ord, rowid", division, matchId);
    }

    public Cursor queryLineup(int matchId, int division) {
        return query("SELECT indexNo, person FROM lineups WHERE division = ? AND match_id = ? ORDER BY indexNo",
                division, matchId);
    }

    public boolean isAlarmSet(int matchId, int division) {
        // One row per division and match, as the primary key allows.
        return exists("SELECT 1 FROM alarms WHERE division = ? AND match_id = ?", division, matchId);
    }

    /** set is "true" (the alarm is stored) or anything else (it is removed). */
    public void setAlarm(int matchId, String set, int division) {
        SQLiteDatabase db = getWritableDatabase();
        if ("true".equalsIgnoreCase(set)) {
            // Setting an alarm twice keeps one row through the primary key, and removing an absent
            // one changes nothing.
            db.execSQL("INSERT OR IGNORE INTO alarms (division, match_id) VALUES (?, ?)", new Object[]{division, matchId});
        } else {
            db.execSQL("DELETE FROM alarms WHERE division = ? AND match_id = ?", new Object[]{division, matchId});
        }
    }

    public void addLeague(int division) {
        getWritableDatabase().execSQL("INSERT OR IGNORE INTO leagues (division) VALUES (?)", new Object[]{division});
    }

    public void addLeagueSetting(int setting) {
        getWritableDatabase().execSQL("INSERT OR IGNORE INTO settings (code) VALUES (?)", new Object[]{setting});
    }

    public List<Integer> getDivisions() {
        List<Integer> divisions = new ArrayList<>();
        // Ascending order, the order in which downloadDivisions walks them.
        Cursor cursor = query("SELECT division FROM leagues ORDER BY division");
        try {
            while (cursor.moveToNext()) {
                divisions.add(cursor.getInt(0));
            }
        } finally {
            cursor.close();
        }
        return divisions;
    }

    /** Week of the earliest match not finished (2) nor awarded (12); else the last week; -3 without matches. */
    public int getCurrentWeek(int division) {
        // The earliest open match by dateandtime; matches at the same time are ordered by week.
        Cursor cursor = query("SELECT jornada FROM matches WHERE division = ? AND inProgress NOT IN (2, 12)"
                + " ORDER BY dateandtime, jornada LIMIT 1", division);
        try {
            if (cursor.moveToFirst()) return cursor.getInt(0);
        } finally {
            cursor.close();
        }
        cursor = query("SELECT MAX(jornada) FROM matches WHERE division = ?", division);
        try {
            // MAX over no rows still returns one row, holding NULL, so isNull tells an empty
            // division and gives -3.
            return (cursor.moveToFirst() && !cursor.isNull(0)) ? cursor.getInt(0) : -3;
        } finally {
            cursor.close();
        }
    }

    /**
     * Replaces one division's downloaded rows with the document's, in one transaction: on any error
     * (bad JSON shape, failed insert) the transaction is rolled back and the error rethrown.
     */
    public void replaceDivision(int division, JSONObject document) throws JSONException {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (String[] dataTable : dataTables) {
                String table = dataTable[0];
                // The delete runs even when the document lacks the table or holds null for it, so
                // such a table ends up empty for this division.
                db.delete(table, "division = ?", new String[]{String.valueOf(division)});
                if (!document.has(table) || document.isNull(table)) continue;
                JSONArray rows = document.getJSONArray(table);
                // The live column set filters the keys, so unknown JSON keys are dropped instead
                // of failing the insert.
                Set<String> columns = columnsOf(db, table);
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    ContentValues values = new ContentValues();
                    for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        if (columns.contains(key)) put(values, key, row.get(key));
                    }
                    // Put after the row's keys, so a "division" key in the row cannot file it
                    // under another division.
                    values.put("division", division);
                    // A failed insert throws, so the finally block ends the transaction without
                    // success and every table rolls back.
                    db.insertOrThrow(table, null, values);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Deletes every division's downloaded rows; alarms, held divisions and settings stay. */
    public void clearDownloadedData() {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (String[] table : dataTables) {
                db.delete(table[0], null, null);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static Set<String> columnsOf(SQLiteDatabase db, String table) {
        // LIMIT 0 returns no rows yet still names every column.
        Cursor cursor = db.rawQuery("SELECT * FROM " + table + " LIMIT 0", null);
        try {
            return new HashSet<>(Arrays.asList(cursor.getColumnNames()));
        } finally {
            cursor.close();
        }
    }

    private static void put(ContentValues values, String key, Object value) {
        // JSONObject.NULL becomes SQL NULL, which the NOT NULL ON CONFLICT REPLACE columns turn
        // into their default.
        if (value == null || value == JSONObject.NULL) {
            values.putNull(key);
        } else if (value instanceof Integer || value instanceof Long) {
            values.put(key, ((Number) value).longValue());
        } else if (value instanceof Number) {
            values.put(key, ((Number) value).doubleValue());
        } else if (value instanceof Boolean) {
            values.put(key, ((Boolean) value) ? 1 : 0);
        } else {
            // Strings, and nested arrays or objects, are stored as their text form.
            values.put(key, value.toString());
        }
    }
}
