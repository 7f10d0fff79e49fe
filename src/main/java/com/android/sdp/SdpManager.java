package com.android.sdp;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Binder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.util.Log;

import com.sec.sdp.ISdpManagerService;
import com.sec.sdp.SdpDatabase;
import com.sec.sdp.engine.SdpEngineInfo;
import com.sec.sdp.exception.SdpAccessDeniedException;
import com.sec.sdp.exception.SdpEngineNotExistsException;

import java.util.List;

public class SdpManager {

    public static final int SDP_STATE_ERROR = -1;

    public static final int SDP_STATE_ACTIVE = 1;

    /**
     * This shares value 1 with SDP_STATE_ACTIVE, so code comparing state values cannot tell the
     * two apart.
     */
    public static final int SDP_STATE_BOOTED = 1;

    public static final int SDP_STATE_INACTIVE = 2;

    public static final String INTENT_SDP_STATE_CHANGED = "com.sec.sdp.SDP_STATE_CHANGED";

    public static final String SDP_STATE = "state";

    public static final String SDP_ID = "id";

    public static final String SDP_DECRYPT_FAIL_FLAG_TEXT = "decrypt_fail_flag";

    public static final int SDP_DECRYPT_FAIL_FLAG_ERROR = 1;

    public static final int SDP_DECRYPT_FAIL_FLAG_EMPTY = 2;

    public static final int SDP_DECRYPT_FAIL_FLAG_RAW = 3;

    public static final int SDP_STATUS_INVALID = -1;

    public static final int SDP_STATUS_READY = 1;

    public static final int SDP_STATUS_UPGRADING = 2;

    public static final int SDP_RET_SUCCESS = 0;

    public static final int SDP_ERR_NATIVE = -1;

    public static final int SDP_ERR_REMOTE = -2;

    public static final int SDP_ERR_VERSION_MISMATCH = -3;

    public static final int SDP_FLAG_MODE_MINOR = 1;

    public static final int SDP_FLAG_VAULT_ON = 2;

    /**
     * SDP_FLAG_MINOR is 1 | 2 = 3 and SDP_FLAG_FULL is 2, so the two differ only in the
     * SDP_FLAG_MODE_MINOR bit. The migration default equals SDP_FLAG_MINOR.
     */
    public static final int SDP_FLAG_MINOR = SDP_FLAG_MODE_MINOR | SDP_FLAG_VAULT_ON;

    public static final int SDP_FLAG_FULL = SDP_FLAG_VAULT_ON;

    public static final int SDP_FLAG_MIGRATION_DEFAULT = SDP_FLAG_MODE_MINOR | SDP_FLAG_VAULT_ON;

    private static final boolean runAllConvert = false;


    static {
        // The native methods below need this library loaded before their first call. A load
        // failure surfaces when the class is initialized.
        System.loadLibrary("sdp_sdk");
    }

    private static final String TAG = "SDP.SDK";

    ISdpManagerService mService = null;

    // Single shared instance returned by getSdpManager()
    private static SdpManager _instance = null;

    public native static int Native_Sdp_SetSensitiveFile(int pid, String filepath);

    public native static int Native_Sdp_SetSensitiveApp(int pid);

    public native static int Native_Sdp_UpdateAsymmetricSensitiveData(int pid, String filepath);

    public native static int Native_Sdp_UpdateFileEdek(String filepath);

    public native static int Native_Sdp_ConvertToSensitiveFile(String filepath);

    public native static int Native_Sdp_SetSensitiveColumn(String dbpath, String tablename,
            String columnname);

    public native static int Native_Sdp_UpdateDBEdek(String dbpath);

    public native static int Native_Sdp_ConvertToSensitiveDB(String dbpath, String tablename,
            String columnname);

    public native static int Native_Sdp_IsSensitiveFile(String filepath);

    public native static int Native_Sdp_IsSensitiveColumn(String dbpath, String tablename,
            String columnname);

    public int setSensitiveFileInfo(int callingPid, int callingUid, String sensitiveFilePath)
            throws RemoteException {
        return -1;
    }

    public int setSensitiveDBInfo(int callingPid, int callingUid, String dbPath, String tableName,
            String columnName) throws RemoteException {
        return -1;
    }

    public List<String> getSensitiveFileInfo(int callingPid, int callingUid)
            throws RemoteException {
        return null;
    }

    public List<String> getSensitiveDBInfo(int callingPid, int callingUid) throws RemoteException {
        return null;
    }

    /**
     * Engine state
     *
     * @return true if engine is activated, otherwise false.
     * @throws RemoteException
     */
    public boolean isSDPEnabled(int contextID) throws RemoteException {
        boolean result = false;
        // Without the service this returns false and makes no remote call. RemoteException is
        // caught here, so callers never actually see it thrown.
        if (getSdpService() != null) {
            try {
                result = getSdpService().isSDPEnabled(contextID);
            } catch (RemoteException re) {
                Log.e(TAG, "Failed to call isSDPEnabled", re);
                result = false;
            }
        }
        return result;
    }

    public int getState() {
        int contextID = Binder.getCallingUid();
        int userId = UserHandle.getUserId(contextID);
        try {
            // Any exception, including one from a null service, ends in SDP_STATE_ERROR. A null
            // engine info does too.
            SdpEngineInfo eninfo = getSdpService().getEngineInfo(null);
            if (eninfo != null) {
                return eninfo.getState();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error- Exception in get SDP state");
        }

        Log.e(TAG, "Failed to get SDP state!");
        return SDP_STATE_ERROR;
    }

    /**
     * Marks the given file as sensitive for the calling user.
     *
     * @return true on success, otherwise false.
     */
    public boolean setSensitiveFile(String filePath) {
        Log.e(TAG, "$$To handle SDP_SetSensitiveFile : " + filePath);
        boolean res = false;
        int contextID = Binder.getCallingUid();
        int userId = UserHandle.getUserId(contextID);
        Log.d(TAG, "given app info: uid -" + contextID + "-userid-" + userId + "-");
        try {
            int result = Native_Sdp_SetSensitiveFile(userId, filePath);
            // The native call returns 0 on failure. Any nonzero value counts as success.
            if (result == 0)
                Log.e(TAG, "Error to handle SDP_SetSensitiveFile : " + filePath);
            else
                res = true;
        } catch (Exception e) {
            Log.e(TAG, "Error- Exception in setting Policy");
        }
        return res;
    }

    /**
     * Updates the EDEK of the given sensitive file for the calling user.
     *
     * @return true on success, otherwise false.
     */
    public boolean updateFileEdek(String filePath) {
        Log.e(TAG, "To handle SDP_UpdateFileEdek : " + filePath);
        boolean res = false;
        int contextID = Binder.getCallingUid();
        int userId = UserHandle.getUserId(contextID);
        Log.d(TAG, "given app info: uid -" + contextID + "-userid-" + userId + "-");

        try {
            // Uses UpdateAsymmetricSensitiveData instead of UpdateFileEdek
            int result = Native_Sdp_UpdateAsymmetricSensitiveData(userId, filePath);
            if (result == 0)
                Log.e(TAG, "Error to handle SDP_UpdateAsymmetricSensitiveData : " + filePath);
            else
                res = true;
        } catch (Exception e) {
            Log.e(TAG, "Error- Exception in setting Policy");
        }
        Log.e(TAG, "To handle SDP_UpdateAsymmetricSensitiveData : " + filePath);
        return res;
    }

    /**
     * Converts the given file to a sensitive file.
     *
     * @return true on success, otherwise false.
     */
    public boolean convertToSensitiveFile(String filePath) {
        Log.e(TAG, "To handle SDP_ConvertToSensitiveFile : " + filePath);
        // This goes through setSensitiveFile, not Native_Sdp_ConvertToSensitiveFile, so it behaves
        // the same as marking the file sensitive.
        return setSensitiveFile(filePath);
    }

    /**
     * Native interface to identify if file is sensitive
     *
     * @return true if the file is sensitive, otherwise false.
     */
    public boolean isSensitiveFile(String filePath) {
        boolean res = false;
        Log.e(TAG, "To handle SDP_IsSensitiveFile : " + filePath);
        int contextID = Binder.getCallingUid();
        int userId = UserHandle.getUserId(contextID);
        Log.d(TAG, "given app info: uid -" + contextID + "-userid-" + userId + "-");

        try {
            int result = Native_Sdp_IsSensitiveFile(filePath);
            // Only a native result of exactly 1 means sensitive. Every other value, including
            // other nonzero codes, gives false.
            if (result == 1)
                res = true;
        } catch (Exception e) {
            Log.e(TAG, "Error- Exception in setting Policy");
        }
        Log.e(TAG, "To handle SDP_IsSensitiveFile : " + filePath);
        return res;
    }

    /**
     * A policy whose column list is null or empty makes setSensitiveDBPolicy a no-op that returns
     * true.
     */
    public static class SensitiveDBPolicy {
        public String table;

        public List<String> columns;
    }

    /**
     * Sensitivity setting for Database table
     *
     * @param db Database where sensitivity to set
     * @param dbalias an alias of the target db
     * @param policy Table and sensitive columns to set
     * @return false if setting the sensitivity fails, otherwise true.
     */
    public boolean setSensitiveDBPolicy(SQLiteDatabase db, String dbalias, SensitiveDBPolicy policy) {
        // A null policy, null columns or an empty column list counts as success and leaves the
        // database untouched.
        if (policy == null || policy.columns == null || policy.columns.size() <= 0)
            return true;

        try {
            SdpDatabase secDb = new SdpDatabase(null);
            secDb.setSensitive(db, dbalias, policy.table, policy.columns);
        } catch (SdpAccessDeniedException e) {
            // Only an access-denied failure is logged. A missing engine or an SQLite error returns
            // false silently.
            e.printStackTrace();
            return false;
        } catch (SdpEngineNotExistsException e) {
            return false;
        } catch (SQLiteException se) {
            return false;
        }
        return true;
    }

    /**
     * Get SDP release db version. The db version of database is increased by release of SDP engine.
     * 
     * @param db SQLiteDatabase object that connects to the target db
     * @param dbalias an alias of the target db
     * @return Returns the SDP release db version. If it fails to get the version, it returns -1.
     */
    public int getSDPDBVersion(SQLiteDatabase db, String dbalias) {
        int version = -1;
        try {
            Log.e(TAG, "getSDPDBVersion called with dbalias = " + dbalias);
            String dbaliasprefix = dbalias == null ? "" : (dbalias + ".");
            Cursor cursor = db.rawQuery("pragma " + dbaliasprefix + "sdp_get_db_version", null);
            if (cursor.moveToFirst()) {
                version = cursor.getInt(0);
            }
            cursor.close();
        } catch (SQLiteException x) {
            x.printStackTrace();
        }
        return version;
    }

    /**
     * Get SDP release db version. The db version of database is increased by release of SDP engine.
     * 
     * @param dbPath full path of db
     * @return Returns the SDP release db version. If it fails to get the version, it returns -1.
     */
    public int getSDPDBVersion(String dbPath) {
        try {
            Log.e(TAG, "getSDPDBVersion called with dbPath = " + dbPath);
            // The database is opened read-write even though only a version query follows. It is
            // closed before returning.
            SQLiteDatabase db = SQLiteDatabase.openDatabase(dbPath, null,
                    SQLiteDatabase.OPEN_READWRITE);
            int version = getSDPDBVersion(db, null);
            db.close();
            return version;
        } catch (SQLiteException x) {
            x.printStackTrace();
        }
        return -1;
    }

    /**
     * Update sdp lock state to DB
     * 
     * @param db SQLiteDatabase object that connects to the target db
     * @param dbalias an alias of the target db
     * @param sdpState SDP state {@link SdpManager}
     * @return Returns true if the state is updated successfully, false if it fails.
     */
    public boolean updateSDPStateToDB(SQLiteDatabase db, String dbalias, int sdpState) {
        Cursor cursor = null;
        try {
            Log.e(TAG, "updateSDPStateToDB called with dbalias = " + dbalias + " sdpState = " + sdpState);
            String dbaliasprefix = dbalias == null ? "" : (dbalias + ".");
            switch (sdpState) {
                case SDP_STATE_ACTIVE:
                    db.execSQL("pragma " + dbaliasprefix + "sdp_locked;");
                    break;
                case SDP_STATE_INACTIVE:
                    db.execSQL("pragma " + dbaliasprefix + "sdp_unlocked;");
                    {
                        // Run pending conversions one at a time until none are left
                        int rows = 1;
                        while(rows > 0) {
                            Log.e(TAG, "calling next : pragma runoneconvert " + " in sdpState = " + sdpState);
                            cursor = db.rawQuery("pragma " + dbaliasprefix + "sdp_run_one_convert", null);
                            if (cursor.moveToFirst()) {
                                rows = cursor.getInt(0);
                            } else {
                                rows = 0;
                            }
                            Thread.sleep(10);
                            cursor.close();
                        }
                        Log.e(TAG, "DONE calling all pragma runoneconvert " + " in sdpState = " + sdpState);
                    }
                    break;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // Each cursor is closed inside the loop, so only the one from the failing pass can
            // still be open here.
            if (cursor != null) {
                cursor.close();
            }
            return false;
        }
    }

    /**
     * Update sdp lock state to DB
     * 
     * @param dbPath full path of db
     * @param sdpState SDP state {@link SdpManager}
     * @return Returns true if the state is updated successfully, false if it fails.
     */
    public boolean updateSDPStateToDB(String dbPath, int sdpState) {
        try {
            Log.e(TAG, "updateSDPStateToDB called with dbPath = " + dbPath + " sdpState = " + sdpState);
            SQLiteDatabase db = SQLiteDatabase.openDatabase(dbPath, null,
                    SQLiteDatabase.OPEN_READWRITE);
            // The inner call catches every exception itself, so db.close() always runs once the
            // open has succeeded.
            boolean ret = updateSDPStateToDB(db, null, sdpState);
            db.close();
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Set Flags in DB
     * 
     * @param db SQLiteDatabase object that connects to the target db
     * @param dbalias an alias of the target db
     * @param flagName Name of the flag to set
     * @param flagVal Flag value {@link SdpManager}
     */
    public void setFlag(SQLiteDatabase db, String dbalias, String flagName, int flagVal) {
        try {
            String dbaliasprefix = dbalias == null ? "" : (dbalias + ".");
            db.execSQL("pragma " + dbaliasprefix + "sdp_set_flag(\"" + flagName + "=" + flagVal + "\");");
        } catch (SQLiteException x) {
            x.printStackTrace();
        }
    }

    /**
     * Retrieve Flags from DB
     * 
     * @param db SQLiteDatabase object that connects to the target db
     * @param dbalias an alias of the target db
     * @param flagName Name of the flag to get
     * @return Returns flag value {@link SdpManager}. If it fails to get the value, it returns -1.
     */
    public int getFlag(SQLiteDatabase db, String dbalias, String flagName) {
        int retVal = -1;
        Cursor cursor = null;
        try {
            String dbaliasprefix = dbalias == null ? "" : (dbalias + ".");
            cursor = db.rawQuery("pragma " + dbaliasprefix + "sdp_get_flag(\"" + flagName + "\")", null);
            if (cursor.moveToFirst()) {
                retVal = cursor.getInt(0);
            }
        } catch (SQLiteException x) {
            x.printStackTrace();
        } finally {
            // The finally block closes the cursor on both the success and the exception path.
            if (cursor != null) {
                cursor.close();
            }
        }
        return retVal;
    }

    public boolean setSensitiveApp(int pid) {
        Log.e(TAG, "To handle SDP_SetSensitiveApp : " + pid);
        boolean res = false;
        int contextID = Binder.getCallingUid();
        int userId = UserHandle.getUserId(contextID);
        Log.d(TAG, "given app info: uid -" + contextID + "-userid-" + userId + "-");

        try {
            // Unlike the file methods, the given pid is passed to native code unchanged. The
            // caller's uid and user id are only logged.
            int result = Native_Sdp_SetSensitiveApp(pid);
            if (result == 0)
                Log.e(TAG, "Error to handle SDP_SetSensitiveApp");
            else
                res = true;
        } catch (Exception e) {
            Log.e(TAG, "Error- Exception in setting Policy");
        }
        return res;
    }

    /**
     * The service handle is cached once it is non-null. While the lookup yields null, it is
     * retried on every call.
     */
    private ISdpManagerService getSdpService() {
        if (mService == null) {
            mService = ISdpManagerService.Stub
                    .asInterface(ServiceManager.getService("sdp"));
        }
        return mService;
    }

    /**
     * The instance is created on the first call and reused after that.
     */
    public static SdpManager getSdpManager() {
        if(_instance == null)
            _instance = new SdpManager();
        return _instance;
    }

}
