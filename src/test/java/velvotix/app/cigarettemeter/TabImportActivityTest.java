/*
 * Robolectric tests of TabImportActivity, which reads a CSV file from external storage in an
 * AsyncTask and writes its rows into tbl_smoke. They cover a full import that moves the
 * registration date back to the earlier imported smoke, and rows skipped one by one. They also
 * cover three whole-file failures shown in a dialog and the permission round trip through
 * AccessAllowResultActivity.
 */
package velvotix.app.cigarettemeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TabImportActivityTest {
    /**
     * Header written before the data rows of each file. Its eight columns are the tbl_smoke
     * columns plus a leading id.
     */
    private static final String HEADER = "id,ciga,nicotine,tar,cage,price,date,manual\n";
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        db = new DataHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    /**
     * Overwrites the file at the fixed name the import reads, so each call replaces the previous
     * contents.
     */
    private static void writeCsv(String text) throws IOException {
        FileWriter writer = new FileWriter(new File(Environment.getExternalStorageDirectory(), "cigarette_analytics_stats.csv"));
        writer.write(text);
        writer.close();
    }

    /** Waits for the import task queued on AsyncTask's serial executor, then runs its result on the main looper. */
    private static void finishImport() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks one after another, so this marker counts down only after
        // the queued import's background step has ended. The 10-second bound turns a hang into a
        // failed assertion.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Idling the main looper then delivers the task's result on the main thread, where the
        // toast or failure dialog appears.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private TabImportActivity importWithPermission() throws InterruptedException {
        // Granting the read permission first lets the OK click import directly instead of asking
        // through AccessAllowResultActivity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        TabImportActivity activity = Robolectric.buildActivity(TabImportActivity.class).setup().get();
        activity.findViewById(R.id.import_btnOk).performClick();
        finishImport();
        return activity;
    }

    private long smokes() {
        return DatabaseUtils.queryNumEntries(db, "tbl_smoke");
    }

    @Test
    public void importStoresAllRowsAndMovesRegistrationBack() throws Exception {
        // The second row is the earlier one and its date has minutes only. It therefore becomes
        // the stored registration date in the 16-character form that getAppRegTimestamp parses
        // with yyyy-MM-dd HH:mm. Its tar of 0 is still accepted.
        writeCsv(HEADER + "1,Red,0.8,10,20,6.5,2020-05-01 08:00:00,0\n2,Red,0.8,0,20,6.5,2020-04-02 09:30,1\n");
        TabImportActivity activity = importWithPermission();
        assertEquals(2, smokes());
        assertEquals("The statistics were imported", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertEquals("2020-04-02 09:30", activity.getAppRegDate());
        // getAppRegTimestamp parses in the default zone, as GregorianCalendar computes, so both
        // give the same millis.
        assertEquals(new GregorianCalendar(2020, Calendar.APRIL, 2, 9, 30).getTimeInMillis(), activity.getAppRegTimestamp());
        // getDiffDate keeps only the yyyy-MM-dd part of each date. The second day lies 29 days
        // before the first, so the result is -29.
        assertEquals(-29, activity.getDiffDate("2020-05-01", "2020-04-02 09:30"));
    }

    @Test
    public void importSkipsInvalidAndExistingRows() throws Exception {
        // A row equal to the file's first row is already stored, so that line counts as existing
        // and is skipped.
        db.execSQL("INSERT INTO tbl_smoke (ciga, nicotine, tar, cage, price, date, manual) VALUES ('Red', 0.8, 10, 20, 6.5, '2020-05-01 08:00:00', 0)");
        // Rows 2 to 5 each have one fault: nicotine 0, manual 2, a two-digit year and a
        // non-numeric tar. Only row 6 is new and valid, which gives 1 imported, 5 skipped and 2
        // rows in the table.
        writeCsv(HEADER + "1,Red,0.8,10,20,6.5,2020-05-01 08:00:00,0\n2,Red,0,10,20,6.5,2020-05-02 08:00:00,0\n"
                + "3,Red,0.8,10,20,6.5,2020-05-03 08:00,2\n4,Red,0.8,10,20,6.5,20-05-04 08:00,0\n5,Red,0.8,x,20,6.5,2020-05-05 08:00,0\n"
                + "6,Red,0.5,10,20,6.5,2020-05-06 08:00,1\n");
        importWithPermission();
        assertEquals(2, smokes());
        assertEquals("Imported 1 of 6 rows; 5 skipped", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Reads the message text of the latest dialog, where a failed import shows its reason.
     */
    private static String failureText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(R.id.textView1)).getText().toString();
    }

    @Test
    public void failedImportsShowTheReason() throws Exception {
        // No file has been written yet in this test, so the first import fails on the missing
        // file.
        importWithPermission();
        assertTrue(failureText(), failureText().endsWith("was not found."));

        writeCsv(HEADER);
        importWithPermission();
        assertTrue(failureText(), failureText().endsWith("no data rows."));

        // A short second row fails the whole file. The count check below shows that even the valid
        // first row is not stored.
        writeCsv(HEADER + "1,Red,0.8,10,20,6.5,2020-05-01 08:00:00,0\n2,Red,0.8,10\n");
        importWithPermission();
        assertTrue(failureText(), failureText().endsWith("bad structure."));
        assertEquals(0, smokes());
    }

    @Test
    public void permissionIsAskedForAndItsAnswerHandled() throws Exception {
        // Without the permission, the OK click asks for it by starting AccessAllowResultActivity
        // for a result instead of importing.
        TabImportActivity activity = Robolectric.buildActivity(TabImportActivity.class).setup().get();
        activity.findViewById(R.id.import_btnOk).performClick();
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(AccessAllowResultActivity.class.getName(), asked.getComponent().getClassName());

        // The asking screen is built from the captured intent, so its permission request can be
        // answered by hand with the same request code.
        AccessAllowResultActivity access = Robolectric.buildActivity(AccessAllowResultActivity.class, asked).setup().get();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(access).getLastRequestedPermission().requestedPermissions[0]);
        int code = shadowOf(access).getLastRequestedPermission().requestCode;
        // A granted answer finishes the asking screen with RESULT_OK. The empty answer further
        // down gives RESULT_CANCELED.
        access.onRequestPermissionsResult(code, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Activity.RESULT_OK, shadowOf(access).getResultCode());
        assertTrue(access.isFinishing());

        writeCsv(HEADER + "1,Red,0.8,10,20,6.5,2020-05-01 08:00:00,0\n");
        // Passing RESULT_OK back to the import screen starts the import that waited on the
        // permission, so the one row is stored.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, null);
        finishImport();
        assertEquals(1, smokes());

        AccessAllowResultActivity refused = Robolectric.buildActivity(AccessAllowResultActivity.class, asked).setup().get();
        refused.onRequestPermissionsResult(code, new String[0], new int[0]);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).getResultCode());

        TabImportActivity second = Robolectric.buildActivity(TabImportActivity.class).setup().get();
        // RESULT_CANCELED makes the import screen show a No permission alert. Its negative button
        // closes the screen with RESULT_CANCELED.
        shadowOf(second).receiveResult(asked, Activity.RESULT_CANCELED, null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No permission", shadowOf(alert).getTitle().toString());
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(second).getResultCode());
        assertTrue(second.isFinishing());
    }
}
