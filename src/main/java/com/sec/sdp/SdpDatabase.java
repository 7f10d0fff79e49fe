/*
 * Confirms through the sdp system service that an engine exists for the alias, then resolves the
 * file behind a SQLite schema name and has the native SdpManager call mark each column in turn,
 * stopping at the first refusal. pathOf is package-visible and shared: SdpSQLiteStandIn also calls
 * it to key its per-file state, so both agree on which file a schema name means.
 */
package com.sec.sdp;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Pair;

import com.android.sdp.SdpManager;
import com.sec.sdp.exception.SdpAccessDeniedException;
import com.sec.sdp.exception.SdpEngineNotExistsException;

import java.util.List;

/**
 * Marks columns of a database sensitive under an SDP engine.
 */
public class SdpDatabase {

    // Alias of the SDP engine; null is the calling user's own engine
    private final String mAlias;

    /**
     * The alias is not checked here; setSensitive checks it on every call through getEngineInfo.
     */
    public SdpDatabase(String alias) {
        mAlias = alias;
    }

    /**
     * Marks each of the columns of the table sensitive, in the database that dbAlias names
     * ("main" when null).
     *
     * @throws SdpEngineNotExistsException without the sdp service or its engine
     * @throws SdpAccessDeniedException when the engine refuses a column
     * @throws SQLiteException when dbAlias is not attached to db
     */
    public void setSensitive(SQLiteDatabase db, String dbAlias, String table, List<String> columns)
            throws SdpAccessDeniedException, SdpEngineNotExistsException {
        ISdpManagerService service = ISdpManagerService.Stub
                .asInterface(ServiceManager.getService("sdp"));
        try {
            // An engine counts only when getEngineInfo returns non-null. A RemoteException is
            // reported as a missing engine, so callers handle one exception type for both cases.
            if (service == null || service.getEngineInfo(mAlias) == null)
                throw new SdpEngineNotExistsException("No SDP engine: " + mAlias);
        } catch (RemoteException re) {
            throw new SdpEngineNotExistsException("SDP service failed: " + re);
        }
        // This runs after the engine check, so an unknown dbAlias surfaces as an unchecked
        // SQLiteException rather than a declared exception.
        String dbPath = pathOf(db, dbAlias);
        for (String column : columns) {
            // Columns marked before a refusal stay marked; nothing is rolled back. An empty list
            // marks nothing and returns normally.
            if (SdpManager.Native_Sdp_SetSensitiveColumn(dbPath, table, column) == 0)
                throw new SdpAccessDeniedException("Denied: " + dbPath + " " + table + "." + column);
        }
    }

    /** The file of the database attached to db under dbAlias ("main" when null). */
    static String pathOf(SQLiteDatabase db, String dbAlias) {
        String name = dbAlias == null ? "main" : dbAlias;
        for (Pair<String, String> attached : db.getAttachedDbs()) {
            // Case is ignored, as it is for SQLite schema names. For example, a null dbAlias looks
            // for "main" and returns the file that the connection itself opened, and "OTHER" finds
            // a database attached as "other".
            if (attached.first.equalsIgnoreCase(name))
                return attached.second;
        }
        throw new SQLiteException("unknown database " + name);
    }
}
