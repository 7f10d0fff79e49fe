/*
 * Answers matching statements from static maps keyed by the file that SdpDatabase.pathOf resolves
 * from the optional schema prefix, so an unattached schema throws SQLiteException. All other
 * statements pass to the real methods through the reflector. sdp_set_flag splits its argument at
 * the first '=', and sdp_get_flag gives no row when the flag is unset.
 */
package com.sec.sdp;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the device SQLite's SDP pragmas (sdp_get_db_version, sdp_locked, sdp_unlocked,
 * sdp_run_one_convert, sdp_set_flag, sdp_get_flag): a Robolectric shadow of SQLiteDatabase that
 * answers them per database file and hands every other statement to the real SQLiteDatabase.
 * It holds no encrypted data, so a conversion pass converts nothing and, with none left,
 * answers no row.
 */
@Implements(SQLiteDatabase.class)
public class SdpSQLiteStandIn {

    public static final int SDP_DB_VERSION = 1;

    private static final Pattern PRAGMA = Pattern.compile("\\s*pragma\\s+(?:(\\w+)\\.)?"
            + "(sdp_get_db_version|sdp_locked|sdp_unlocked|sdp_run_one_convert|sdp_set_flag"
            + "|sdp_get_flag)\\s*(?:\\(\"([^\"]*)\"\\))?\\s*;?\\s*", Pattern.CASE_INSENSITIVE);

    // Per database file: its flags, and whether it was told that SDP is locked
    private static final Map<String, Map<String, String>> flags = new HashMap<>();

    private static final Map<String, Boolean> locked = new HashMap<>();

    @RealObject
    private SQLiteDatabase realDb;

    /** The lock state that sdp_locked or sdp_unlocked last gave the file, or null. */
    public static synchronized Boolean isLocked(String dbPath) {
        return locked.get(dbPath);
    }

    @Implementation
    protected Cursor rawQuery(String sql, String[] selectionArgs) {
        Matcher pragma = PRAGMA.matcher(sql);
        if (!pragma.matches())
            return reflector(Real.class, realDb).rawQuery(sql, selectionArgs);
        MatrixCursor cursor = new MatrixCursor(new String[] {pragma.group(2)});
        Object answer = answer(pragma);
        if (answer != null)
            cursor.addRow(new Object[] {answer});
        return cursor;
    }

    @Implementation
    protected void execSQL(String sql) {
        Matcher pragma = PRAGMA.matcher(sql);
        if (pragma.matches())
            answer(pragma);
        else
            reflector(Real.class, realDb).execSQL(sql);
    }

    private Object answer(Matcher pragma) {
        String dbPath = SdpDatabase.pathOf(realDb, pragma.group(1));
        String name = pragma.group(2).toLowerCase(), argument = pragma.group(3);
        synchronized (SdpSQLiteStandIn.class) {
            switch (name) {
                case "sdp_get_db_version":
                    return SDP_DB_VERSION;
                case "sdp_locked":
                case "sdp_unlocked":
                    locked.put(dbPath, name.equals("sdp_locked"));
                    return null;
                case "sdp_run_one_convert":
                    return null;
                case "sdp_set_flag":
                    String[] nameValue = argument.split("=", 2);
                    flags.computeIfAbsent(dbPath, k -> new HashMap<>())
                            .put(nameValue[0], nameValue[1]);
                    return null;
                default:
                    return flags.getOrDefault(dbPath, Map.of()).get(argument);
            }
        }
    }

    @ForType(SQLiteDatabase.class)
    interface Real {
        @Direct
        Cursor rawQuery(String sql, String[] selectionArgs);

        @Direct
        void execSQL(String sql);
    }
}
