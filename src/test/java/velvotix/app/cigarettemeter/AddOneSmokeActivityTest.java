/*
 * Robolectric tests of AddOneSmokeActivity in its two modes. Without extras it adds a manual smoke
 * built from the chosen cigarette's stored values. With in_id and the preset extras it edits that
 * row instead. Setup opens the database through DataHelper, whose onCreate seeds the default
 * Cigarette row, then adds a second cigarette, Light, so the spinner lists two entries in _id
 * order.
 */
package velvotix.app.cigarettemeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AddOneSmokeActivityTest {
    private SQLiteDatabase db;
    /**
     * Moved back one day in setUp. The picker presets and the expected date strings all derive
     * from it, so the recorded smoke lies in the past.
     */
    private final Calendar yesterday = Calendar.getInstance();

    @Before
    public void setUp() {
        db = new DataHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        db.execSQL("INSERT INTO tbl_ciga (name, nicotine, tar, cage, price) VALUES ('Light', 0.3, 4, 10, 7.5)");
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
    }

    /**
     * Builds the stored date text for yesterday. Calendar months count from 0, so the +1 is
     * needed: month index 2 becomes "03" in the result.
     */
    private String yesterdayAt(String time) {
        return String.format("%04d-%02d-%02d %s", yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH) + 1,
                yesterday.get(Calendar.DAY_OF_MONTH), time);
    }

    /**
     * Reads the seven stored columns of smoke id as strings so whole rows compare in one
     * assertion. It fails the test when no row has that id.
     */
    private String[] smoke(long id) {
        Cursor c = db.rawQuery("SELECT ciga, nicotine, tar, cage, price, date, manual FROM tbl_smoke WHERE _id = " + id, null);
        assertTrue(c.moveToFirst());
        String[] row = new String[7];
        for (int i = 0; i < 7; i++) row[i] = c.getString(i);
        c.close();
        return row;
    }

    @Test
    public void addStoresTheChosenSmoke() {
        // Presetting temp_ciga makes Light the spinner's first selection, which is checked before
        // the test switches away from it.
        db.execSQL("UPDATE tbl_settings SET temp_ciga = 'Light'");
        AddOneSmokeActivity activity = Robolectric.buildActivity(AddOneSmokeActivity.class).setup().get();
        Spinner spinner = activity.findViewById(R.id.spnCigaList);
        assertEquals(2, spinner.getCount());
        assertEquals("Light", spinner.getSelectedItem());
        assertTrue(((TimePicker) activity.findViewById(R.id.timePicker1)).is24HourView());

        // Index 0 is the seeded Cigarette because getUserCigaList orders by _id. The stored values
        // must therefore be Cigarette's 0.5, 6, 20 and 5, not Light's.
        spinner.setSelection(0);
        ((DatePicker) activity.findViewById(R.id.datePicker1)).updateDate(
                yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        TimePicker time = activity.findViewById(R.id.timePicker1);
        time.setCurrentHour(7);
        time.setCurrentMinute(5);
        activity.findViewById(R.id.btnCustomSmokeComplete).performClick();

        // manual is 1 because setSmokeRecord marks hand-recorded smokes. The expected date carries
        // :00 seconds.
        assertEquals(Arrays.asList("Cigarette", "0.5", "6", "20", "5", yesterdayAt("07:05:00"), "1"), Arrays.asList(smoke(1)));
        assertEquals("Smoke added", ShadowToast.getTextOfLatestToast());
        // After storing, the screen reports RESULT_OK and closes itself.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    /**
     * Opens the screen in edit mode for smoke id, presetting yesterday, 22:40 and Light. Unlike
     * Calendar, the in_date month is 1-based.
     */
    private AddOneSmokeActivity startEdit(int id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddOneSmokeActivity.class)
                .putExtra("in_id", id)
                .putExtra("in_date", new int[]{yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH) + 1, yesterday.get(Calendar.DAY_OF_MONTH)})
                .putExtra("in_time", new int[]{22, 40})
                .putExtra("in_ciga", "Light");
        return Robolectric.buildActivity(AddOneSmokeActivity.class, intent).setup().get();
    }

    @Test
    public void editPresetsTheScreenAndChangesTheRow() {
        // The row starts as an automatic Cigarette smoke with manual 0. editSmokeItem replaces the
        // cigarette values and date but never sets manual, so the flag must stay 0.
        db.execSQL("INSERT INTO tbl_smoke (ciga, nicotine, tar, cage, price, date, manual) VALUES ('Cigarette', 0.5, 6, 20, 5, '2026-01-01 10:00:00', 0)");
        AddOneSmokeActivity activity = startEdit(1);
        assertEquals("Edit smoke", ((TextView) activity.findViewById(R.id.txtCustomSmoke_label)).getText().toString());
        DatePicker date = activity.findViewById(R.id.datePicker1);
        assertEquals(yesterday.get(Calendar.DAY_OF_MONTH), date.getDayOfMonth());
        assertEquals(22, (int) ((TimePicker) activity.findViewById(R.id.timePicker1)).getCurrentHour());
        assertEquals("Light", ((Spinner) activity.findViewById(R.id.spnCigaList)).getSelectedItem());

        // Saving without touching the controls stores exactly the preset values.
        activity.findViewById(R.id.btnCustomSmokeComplete).performClick();

        assertEquals(Arrays.asList("Light", "0.3", "4", "10", "7.5", yesterdayAt("22:40:00"), "0"), Arrays.asList(smoke(1)));
        assertEquals("Smoke changed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editOfAMissingRowFails() {
        // Id 5 matches no row, so editSmokeItem updates nothing, returns false, and the screen
        // shows the failure toast.
        startEdit(5).findViewById(R.id.btnCustomSmokeComplete).performClick();
        assertEquals("The smoke could not be changed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelReturnsCanceled() {
        // Cancel must finish the screen with RESULT_CANCELED.
        AddOneSmokeActivity activity = Robolectric.buildActivity(AddOneSmokeActivity.class).setup().get();
        activity.findViewById(R.id.btnCustomSmokeCancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
