/*
 * Runs each public SdpManager job once under Robolectric and prints its result instead of
 * asserting anything. It first publishes an engine for the calling user, because getState and
 * setSensitiveDBPolicy give errors without one, as SdpManagerTest checks. The file and database
 * jobs then work on files in a temporary folder. The database is closed before the last two calls,
 * so those work from the file path alone.
 */
package com.android.sdp;

import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.UserHandle;

import com.sec.sdp.SdpServiceStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The library's jobs as an app calls them, once each, printing their results:
 * mvn -B test -Dtest=SdpExample
 */
@RunWith(RobolectricTestRunner.class)
public class SdpExample {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void run() throws Exception {
        // The host's part: the system server publishes the sdp service, with an engine for
        // the calling user.
        int uid = Binder.getCallingUid();
        // UserHandle.getUserId turns the calling uid into its user, which is the only user whose
        // engine the published service reports.
        SdpServiceStandIn.publish(UserHandle.getUserId(uid), SdpManager.SDP_STATE_ACTIVE);

        // The app's part
        SdpManager sdp = SdpManager.getSdpManager();
        String file = tmp.newFile("diary.txt").getPath();
        String other = tmp.newFile("photo.jpg").getPath();
        // A file-backed database, because column marking requires the path to be an existing file.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(tmp.newFile("notes.db"), null);
        db.execSQL("create table notes (id integer primary key, title text, body text)");
        SdpManager.SensitiveDBPolicy policy = new SdpManager.SensitiveDBPolicy();
        policy.table = "notes";
        policy.columns = List.of("title", "body");

        // Prints true when getSdpManager returns the same instance both times.
        print("getSdpManager() kept", sdp == SdpManager.getSdpManager());
        print("isSDPEnabled(" + uid + ")", sdp.isSDPEnabled(uid));
        print("getState() [ACTIVE 1, INACTIVE 2, ERROR -1]", sdp.getState());
        print("setSensitiveFile(diary.txt)", sdp.setSensitiveFile(file));
        print("updateFileEdek(diary.txt)", sdp.updateFileEdek(file));
        print("convertToSensitiveFile(photo.jpg)", sdp.convertToSensitiveFile(other));
        print("isSensitiveFile(photo.jpg)", sdp.isSensitiveFile(other));
        // The JVM's own pid, which is positive, so setSensitiveApp accepts it.
        int pid = (int) ProcessHandle.current().pid();
        print("setSensitiveApp(" + pid + ")", sdp.setSensitiveApp(pid));
        print("setSensitiveDBPolicy(notes: title, body)", sdp.setSensitiveDBPolicy(db, null, policy));
        print("getSDPDBVersion(db)", sdp.getSDPDBVersion(db, null));
        print("updateSDPStateToDB(db, ACTIVE)",
                sdp.updateSDPStateToDB(db, null, SdpManager.SDP_STATE_ACTIVE));
        // setFlag returns nothing, so its effect is shown through getFlag.
        sdp.setFlag(db, null, "mode", SdpManager.SDP_FLAG_MINOR);
        print("setFlag(mode, MINOR), getFlag(mode)", sdp.getFlag(db, null, "mode"));
        print("Native_Sdp_IsSensitiveColumn(notes.body)",
                SdpManager.Native_Sdp_IsSensitiveColumn(db.getPath(), "notes", "body"));
        // After close, only the path-based overloads below can reach the file.
        db.close();
        print("getSDPDBVersion(path)", sdp.getSDPDBVersion(db.getPath()));
        print("updateSDPStateToDB(path, INACTIVE)",
                sdp.updateSDPStateToDB(db.getPath(), SdpManager.SDP_STATE_INACTIVE));
    }

    private static void print(String job, Object result) {
        System.out.println(job + ": " + result);
    }
}
