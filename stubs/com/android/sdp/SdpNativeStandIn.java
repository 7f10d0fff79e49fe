/*
 * Keeps static sets keyed by the exact path string, guarded by the class lock. Marking needs an
 * existing regular file. The Update and Convert calls reuse the query and set calls, and
 * UpdateDBEdek answers 1 once any column of that path is marked.
 */
package com.android.sdp;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the device's native library sdp_sdk, which works with the kernel: a Robolectric
 * shadow of SdpManager's ten Native_Sdp_* methods. It records in memory which files, database
 * columns and processes are sensitive and answers 1 for done or yes, 0 for failed or no.
 */
@Implements(SdpManager.class)
public class SdpNativeStandIn {

    private static final Set<String> files = new HashSet<>();

    // Database path to its sensitive "table.column" names
    private static final Map<String, Set<String>> columns = new HashMap<>();

    private static final Set<Integer> pids = new HashSet<>();

    @Implementation
    protected static synchronized int Native_Sdp_SetSensitiveFile(int pid, String filepath) {
        if (!new File(filepath).isFile())
            return 0;
        files.add(filepath);
        return 1;
    }

    @Implementation
    protected static synchronized int Native_Sdp_SetSensitiveApp(int pid) {
        if (pid <= 0)
            return 0;
        pids.add(pid);
        return 1;
    }

    @Implementation
    protected static synchronized int Native_Sdp_UpdateAsymmetricSensitiveData(int pid,
            String filepath) {
        return Native_Sdp_IsSensitiveFile(filepath);
    }

    @Implementation
    protected static synchronized int Native_Sdp_UpdateFileEdek(String filepath) {
        return Native_Sdp_IsSensitiveFile(filepath);
    }

    @Implementation
    protected static synchronized int Native_Sdp_ConvertToSensitiveFile(String filepath) {
        return Native_Sdp_SetSensitiveFile(0, filepath);
    }

    @Implementation
    protected static synchronized int Native_Sdp_SetSensitiveColumn(String dbpath,
            String tablename, String columnname) {
        if (!new File(dbpath).isFile())
            return 0;
        columns.computeIfAbsent(dbpath, k -> new HashSet<>()).add(tablename + "." + columnname);
        return 1;
    }

    @Implementation
    protected static synchronized int Native_Sdp_UpdateDBEdek(String dbpath) {
        return columns.containsKey(dbpath) ? 1 : 0;
    }

    @Implementation
    protected static synchronized int Native_Sdp_ConvertToSensitiveDB(String dbpath,
            String tablename, String columnname) {
        return Native_Sdp_SetSensitiveColumn(dbpath, tablename, columnname);
    }

    @Implementation
    protected static synchronized int Native_Sdp_IsSensitiveFile(String filepath) {
        return files.contains(filepath) ? 1 : 0;
    }

    @Implementation
    protected static synchronized int Native_Sdp_IsSensitiveColumn(String dbpath,
            String tablename, String columnname) {
        return columns.getOrDefault(dbpath, Set.of()).contains(tablename + "." + columnname)
                ? 1 : 0;
    }
}
