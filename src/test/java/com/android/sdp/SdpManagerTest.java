/*
 * Tests SdpManager under Robolectric, with the sdp service published through SdpServiceStandIn.
 * Each test starts with the service withdrawn and a fresh notes table in a temporary-file
 * database. Tests that need an engine publish one for the running user, or for another user to
 * check refusal. Results are read back through the native query calls or through
 * SdpSQLiteStandIn.isLocked, not through the database contents.
 */
package com.android.sdp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.UserHandle;

import com.sec.sdp.SdpSQLiteStandIn;
import com.sec.sdp.SdpServiceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SdpManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The user of the test's calling uid. Publishing an engine for user + 1 leaves this caller
     * with no engine.
     */
    private final int user = UserHandle.getUserId(Binder.getCallingUid());

    private SdpManager sdp;

    private SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        // Without this, an engine published by an earlier test could make the no-engine tests pass
        // or fail depending on run order.
        SdpServiceStandIn.withdraw();
        sdp = new SdpManager();
        db = SQLiteDatabase.openOrCreateDatabase(tmp.newFile("notes.db"), null);
        db.execSQL("create table notes (id integer primary key, title text, body text)");
    }

    @After
    public void tearDown() {
        db.close();
    }

    private static SdpManager.SensitiveDBPolicy policy(String table, String... columns) {
        SdpManager.SensitiveDBPolicy policy = new SdpManager.SensitiveDBPolicy();
        policy.table = table;
        // A null varargs array gives null columns, so tests can cover a policy whose column list
        // is null and not just empty.
        policy.columns = columns == null ? null : List.of(columns);
        return policy;
    }

    @Test
    public void getSdpManagerKeepsOneInstance() {
        assertSame(SdpManager.getSdpManager(), SdpManager.getSdpManager());
    }

    @Test
    public void isSDPEnabledForTheEngineUserOnly() throws Exception {
        SdpServiceStandIn.publish(user, SdpManager.SDP_STATE_ACTIVE);
        assertTrue(sdp.isSDPEnabled(Binder.getCallingUid()));
        // Adding PER_USER_RANGE moves a uid to the next user with the same app id. For example,
        // uid 10123 of user 0 becomes 110123 of user 1, which has no engine.
        assertFalse(sdp.isSDPEnabled(Binder.getCallingUid() + UserHandle.PER_USER_RANGE));
    }

    @Test
    public void getStateGivesTheEngineState() {
        SdpServiceStandIn.publish(user, SdpManager.SDP_STATE_ACTIVE);
        assertEquals(SdpManager.SDP_STATE_ACTIVE, new SdpManager().getState());
        SdpServiceStandIn.publish(user, SdpManager.SDP_STATE_INACTIVE);
        assertEquals(SdpManager.SDP_STATE_INACTIVE, new SdpManager().getState());
    }

    @Test
    public void withoutServiceOrEngineStateIsErrorAndSdpDisabled() throws Exception {
        assertEquals(SdpManager.SDP_STATE_ERROR, sdp.getState());
        assertFalse(sdp.isSDPEnabled(Binder.getCallingUid()));
        // An engine of another user leaves this caller without one, so the state stays
        // SDP_STATE_ERROR.
        SdpServiceStandIn.publish(user + 1, SdpManager.SDP_STATE_ACTIVE);
        assertEquals(SdpManager.SDP_STATE_ERROR, sdp.getState());
    }

    @Test
    public void setSensitiveFileMarksExistingFiles() throws Exception {
        String a = tmp.newFile("a").getPath(), b = tmp.newFile("b").getPath();
        assertTrue(sdp.setSensitiveFile(a));
        assertTrue(sdp.setSensitiveFile(b));
        assertTrue(sdp.isSensitiveFile(a));
        assertTrue(sdp.isSensitiveFile(b));
        // A file that exists but was never marked reports as not sensitive.
        assertFalse(sdp.isSensitiveFile(tmp.newFile("c").getPath()));
        // Marking fails for a path with no file behind it.
        assertFalse(sdp.setSensitiveFile(tmp.getRoot() + "/missing"));
    }

    @Test
    public void updateFileEdekOfSensitiveFilesOnly() throws Exception {
        String secret = tmp.newFile("secret").getPath();
        sdp.setSensitiveFile(secret);
        assertTrue(sdp.updateFileEdek(secret));
        // Only marked files can be updated; an existing but unmarked file gives false.
        assertFalse(sdp.updateFileEdek(tmp.newFile("plain").getPath()));
    }

    @Test
    public void convertToSensitiveFileMakesItSensitive() throws Exception {
        String file = tmp.newFile("photo").getPath();
        assertTrue(sdp.convertToSensitiveFile(file));
        assertTrue(sdp.isSensitiveFile(file));
    }

    @Test
    public void setSensitiveAppNeedsAPid() {
        assertTrue(sdp.setSensitiveApp(4242));
        // pid 0 is refused; only positive pids are accepted.
        assertFalse(sdp.setSensitiveApp(0));
    }

    @Test
    public void nativeCallsMarkAndUpdateFilesAndColumns() throws Exception {
        String file = tmp.newFile("raw").getPath();
        // Order matters here. The file is unmarked before conversion, so the first update gives 0
        // and the same call after conversion gives 1. The database likewise has no marked column
        // until ConvertToSensitiveDB runs.
        assertEquals(0, SdpManager.Native_Sdp_UpdateFileEdek(file));
        assertEquals(1, SdpManager.Native_Sdp_ConvertToSensitiveFile(file));
        assertEquals(1, SdpManager.Native_Sdp_UpdateFileEdek(file));
        assertEquals(0, SdpManager.Native_Sdp_UpdateDBEdek(db.getPath()));
        assertEquals(1, SdpManager.Native_Sdp_ConvertToSensitiveDB(db.getPath(), "notes", "body"));
        assertEquals(1, SdpManager.Native_Sdp_IsSensitiveColumn(db.getPath(), "notes", "body"));
        assertEquals(1, SdpManager.Native_Sdp_UpdateDBEdek(db.getPath()));
    }

    @Test
    public void setSensitiveDBPolicyMarksTheColumns() {
        SdpServiceStandIn.publish(user, SdpManager.SDP_STATE_ACTIVE);
        assertTrue(sdp.setSensitiveDBPolicy(db, null, policy("notes", "title", "body")));
        assertEquals(1, SdpManager.Native_Sdp_IsSensitiveColumn(db.getPath(), "notes", "title"));
        assertEquals(1, SdpManager.Native_Sdp_IsSensitiveColumn(db.getPath(), "notes", "body"));
        // Only the policy's columns are marked; id stays 0.
        assertEquals(0, SdpManager.Native_Sdp_IsSensitiveColumn(db.getPath(), "notes", "id"));
    }

    @Test
    public void setSensitiveDBPolicyWithoutColumnsMarksNothing() {
        // All three calls succeed even though no engine is published here. UpdateDBEdek returning
        // 0 below shows that no column was marked.
        assertTrue(sdp.setSensitiveDBPolicy(db, null, null));
        assertTrue(sdp.setSensitiveDBPolicy(db, null, policy("notes")));
        assertTrue(sdp.setSensitiveDBPolicy(db, null, policy("notes", (String[]) null)));
        assertEquals(0, SdpManager.Native_Sdp_UpdateDBEdek(db.getPath()));
    }

    @Test
    public void setSensitiveDBPolicyFailsWithoutEngineAliasOrAccess() {
        // Three refusals in turn: no service, then an engine of another user, then an alias not
        // attached to db. The last one reaches the SQLiteException from SdpDatabase.pathOf, and
        // the test expects false rather than an exception.
        assertFalse(sdp.setSensitiveDBPolicy(db, null, policy("notes", "body")));
        SdpServiceStandIn.publish(user + 1, SdpManager.SDP_STATE_ACTIVE);
        assertFalse(sdp.setSensitiveDBPolicy(db, null, policy("notes", "body")));
        SdpServiceStandIn.publish(user, SdpManager.SDP_STATE_ACTIVE);
        assertFalse(sdp.setSensitiveDBPolicy(db, "other", policy("notes", "body")));
        // None of the failed attempts left a column marked on the file.
        assertEquals(0, SdpManager.Native_Sdp_UpdateDBEdek(db.getPath()));
        // An in-memory database has no file for the engine to protect
        assertFalse(sdp.setSensitiveDBPolicy(SQLiteDatabase.create(null), null,
                policy("notes", "body")));
    }

    @Test
    public void getSDPDBVersionOfOpenAndClosedDatabases() {
        assertEquals(SdpSQLiteStandIn.SDP_DB_VERSION, sdp.getSDPDBVersion(db, null));
        assertEquals(SdpSQLiteStandIn.SDP_DB_VERSION, sdp.getSDPDBVersion(db.getPath()));
        // Gives -1 for a path with no database file.
        assertEquals(-1, sdp.getSDPDBVersion(tmp.getRoot() + "/missing.db"));
    }

    /**
     * The timeout fails the test instead of hanging if a state update never returns.
     */
    @Test(timeout = 10000)
    public void updateSDPStateToDBLocksAndUnlocks() {
        assertTrue(sdp.updateSDPStateToDB(db, null, SdpManager.SDP_STATE_ACTIVE));
        assertTrue(SdpSQLiteStandIn.isLocked(db.getPath()));
        // The path overload must reach the same per-file state as the connection overload, so
        // INACTIVE clears the lock set just above.
        assertTrue(sdp.updateSDPStateToDB(db.getPath(), SdpManager.SDP_STATE_INACTIVE));
        assertFalse(SdpSQLiteStandIn.isLocked(db.getPath()));
        assertFalse(sdp.updateSDPStateToDB(tmp.getRoot() + "/missing.db",
                SdpManager.SDP_STATE_ACTIVE));
    }

    @Test
    public void setFlagAndGetFlag() {
        sdp.setFlag(db, null, "mode", SdpManager.SDP_FLAG_MINOR);
        sdp.setFlag(db, null, "vault", SdpManager.SDP_FLAG_FULL);
        assertEquals(SdpManager.SDP_FLAG_MINOR, sdp.getFlag(db, null, "mode"));
        assertEquals(SdpManager.SDP_FLAG_FULL, sdp.getFlag(db, null, "vault"));
        // A flag that was never set gives -1.
        assertEquals(-1, sdp.getFlag(db, null, "never"));
    }

    @Test
    public void aliasReachesTheAttachedDatabaseOnly() throws Exception {
        File other = tmp.newFile("other.db");
        // Attaches a second file under the schema name "other", which the dbAlias argument then
        // selects.
        db.execSQL("attach database ? as other", new Object[] {other.getPath()});
        sdp.setFlag(db, "other", "mode", SdpManager.SDP_FLAG_FULL);
        assertEquals(SdpManager.SDP_FLAG_FULL, sdp.getFlag(db, "other", "mode"));
        // Flags are kept per file, so main does not see the flag set on "other". An alias that is
        // not attached gives -1 rather than an exception.
        assertEquals(-1, sdp.getFlag(db, null, "mode"));
        assertEquals(-1, sdp.getFlag(db, "absent", "mode"));
        assertTrue(sdp.updateSDPStateToDB(db, "other", SdpManager.SDP_STATE_ACTIVE));
        assertTrue(SdpSQLiteStandIn.isLocked(other.getPath()));
        // Gives null, not false: main was never told locked or unlocked, so only the attached file
        // has a recorded state.
        assertNull(SdpSQLiteStandIn.isLocked(db.getPath()));
    }
}
