/*
 * Robolectric tests of the backup dialog opened by a double tap on dp. A backup is written to
 * App.AppConfig.backupPath only after storage permission is granted. The dc path replaces the
 * database with a backup, and the aa path merges one into it. Each test starts from an empty
 * backup directory. Rows are always read through GreenDaoManager.getDaoSession, which reopens the
 * database once a restore has replaced or reloaded it.
 */
package com.dravonia.chargeup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Process;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dravonia.chargeup.data.ChargeUpRecord;
import com.dravonia.chargeup.data.DaoSession;
import com.dravonia.chargeup.data.EventRecord;
import com.dravonia.chargeup.data.GreenDaoManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/** Backup, restore by replacing, restore by merging, and their failure paths. */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

    /**
     * Listed in the order the dialog requests them; assertArrayEquals compares order as well as
     * contents.
     */
    private static final String[] STORAGE = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private File backupDir;

    /**
     * The files are deleted before the directory, because File.delete removes only an empty
     * directory.
     */
    @Before
    public void start() {
        controller = RobolectricHost.startMain();
        main = controller.get();
        backupDir = new File(App.AppConfig.backupPath);
        File[] old = backupDir.listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
        backupDir.delete();
    }

    @After
    public void stop() {
        RobolectricHost.stop(controller);
    }

    @Test
    public void backupThenReplaceThenMerge() throws IOException {
        // greenDAO sets trip's id on insert, so the records below can link to it.
        EventRecord trip = new EventRecord(null, "trip", 1000L, 5000L, 50f, "");
        session().getEventRecordDao().insert(trip);
        ChargeUpRecord ticket = new ChargeUpRecord(null, trip.getId(), 2000L, 1, null, 12f, "ticket");
        session().getChargeUpRecordDao().insert(ticket);
        session().getChargeUpRecordDao().insert(new ChargeUpRecord(null, trip.getId(), 3000L, null, 0, 20f, "pay"));

        // The dialog asks for storage permission; until it is granted backing up does nothing.
        View backup = openDialog().getView().findViewById(R.id.db);
        // The request was made when the dialog opened, before any button was clicked.
        assertEquals(11, shadowOf(main).getLastRequestedPermission().requestCode);
        assertArrayEquals(STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        // With no permission granted, the click creates no directory and writes no file.
        backup.performClick();
        assertFalse(backupDir.exists());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        backup.performClick();
        RobolectricHost.idle(1000);
        File[] files = backupDir.listFiles();
        assertEquals(1, files.length);
        // One file named with its time, such as "2026-03-05 14:07:30".
        assertTrue(files[0].getName().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // The backup is not a plain copy of the SQLite database, because it does not begin with
        // SQLite's file header text.
        assertFalse(new String(head(files[0]), "ISO-8859-1").startsWith("SQLite format 3"));
        assertEquals(main.getString(R.string.a5), snackbarText());

        // Changed data: the backup's rows come back when it replaces the database.
        session().getChargeUpRecordDao().deleteAll();
        session().getEventRecordDao().deleteAll();
        session().getChargeUpRecordDao().insert(new ChargeUpRecord(null, null, 3000L, 2, null, 7f, "lunch"));
        openDialog().getView().findViewById(R.id.dc).performClick();
        // Item 0 is the only backup in the chooser.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(main.getString(R.string.a8), ShadowToast.getTextOfLatestToast());
        List<ChargeUpRecord> records = session().getChargeUpRecordDao().loadAll();
        assertEquals(2, records.size());
        assertEquals("ticket", records.get(0).getNote());
        // Replacing the database keeps the backup's ids, so the link to trip still holds.
        assertEquals(trip.getId(), records.get(0).getEventId());
        assertEquals("trip", session().getEventRecordDao().load(trip.getId()).getTitle());
        // The process is not killed at once; it is killed only after 3000 ms of idle time.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        RobolectricHost.idle(3000);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // Merging adds the backup's event and records beside the current rows, relinked, each
        // copy keeping its type: an expense's income type and an income's spent type stay null.
        openDialog().getView().findViewById(R.id.aa).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(main.getString(R.string.at), ShadowToast.getTextOfLatestToast());
        List<EventRecord> events = session().getEventRecordDao().loadAll();
        assertEquals(2, events.size());
        EventRecord copy = events.get(1);
        // The merged event gets a new id, and the merged records point to that id, not to trip's
        // id.
        assertNotEquals(trip.getId(), copy.getId());
        assertEquals("trip", copy.getTitle());
        records = session().getChargeUpRecordDao().loadAll();
        assertEquals(4, records.size());
        // The two current rows come first, then the backup's two copies in their original order.
        assertEquals(trip.getId(), records.get(0).getEventId());
        assertEquals(copy.getId(), records.get(2).getEventId());
        assertEquals("ticket", records.get(2).getNote());
        assertEquals(12f, records.get(2).getMoney(), 0f);
        assertEquals(Integer.valueOf(1), records.get(2).getSpentType());
        assertNull(records.get(2).getIncomeType());
        assertNull(records.get(3).getSpentType());
        assertEquals(Integer.valueOf(0), records.get(3).getIncomeType());
    }

    @Test
    public void restoreWithoutBackupOrFromBadFile() throws IOException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        openDialog().getView().findViewById(R.id.dc).performClick();
        RobolectricHost.idle(1000);
        // With no backup directory, the aw snackbar is shown.
        assertEquals(main.getString(R.string.aw), snackbarText());

        // Files that are not backups of this app; the chooser lists them oldest first.
        backupDir.mkdirs();
        String[] names = {"1999-12-31 23:59:59", "2000-01-01 00:00:00"};
        // The files are written newest first, but the chooser still lists them oldest first.
        for (String name : new String[] {names[1], names[0]}) {
            try (FileOutputStream out = new FileOutputStream(new File(backupDir, name))) {
                out.write("SQLite format 3 but not a backup".getBytes("ISO-8859-1"));
            }
        }
        openDialog().getView().findViewById(R.id.aa).performClick();
        RobolectricHost.idle(1000);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(names, shadowOf(chooser).getItems());
        // A file that begins with the SQLite header but holds no backup is rejected with the z
        // toast, the chooser stays open, and no event is merged.
        shadowOf(chooser).clickOnItem(0);
        assertEquals(main.getString(R.string.z), ShadowToast.getTextOfLatestToast());
        assertTrue(chooser.isShowing());
        assertEquals(0, session().getEventRecordDao().count());
    }

    private static DaoSession session() {
        return GreenDaoManager.getInstance().getDaoSession();
    }

    /** Double tap on the header dp, then the backup dialog. */
    private DialogFragment openDialog() {
        // Two taps 100 ms apart, each held down for 50 ms at (20, 20), count as a double tap.
        View header = main.findViewById(R.id.dp);
        long now = SystemClock.uptimeMillis();
        for (long down : new long[] {now, now + 100}) {
            header.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 20, 20, 0));
            header.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 20, 20, 0));
        }
        RobolectricHost.idle(1000);
        // The dialog is looked up by its "dialog" tag.
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(dialog.getDialog().isShowing());
        return dialog;
    }

    private String snackbarText() {
        return ((TextView) main.findViewById(android.support.design.R.id.snackbar_text)).getText().toString();
    }

    private static byte[] head(File file) throws IOException {
        // 16 bytes is enough to cover the 15-character "SQLite format 3" prefix that the backup
        // test checks.
        byte[] bytes = new byte[16];
        try (FileInputStream in = new FileInputStream(file)) {
            in.read(bytes);
        }
        return bytes;
    }
}
