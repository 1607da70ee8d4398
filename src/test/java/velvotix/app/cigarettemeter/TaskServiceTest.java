/*
 * Robolectric tests of TaskService's reminder pass, driven by tbl_task rows written straight into
 * the database. They check how far ahead the next alarm is set, and that a due task with its
 * notice on gets one notification opening MainActivity, after which its sent flag is set. They
 * also check that TaskAlarmReceiver starts the service again.
 */
package velvotix.app.cigarettemeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class TaskServiceTest {
    /**
     * The regular check interval, two minutes in ms, expected whenever no task falls due sooner.
     */
    private static final long PERIOD = 120 * 1000;
    private final Application app = RuntimeEnvironment.getApplication();
    private final DataHelper helper = new DataHelper(app);
    private SQLiteDatabase db;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        db = helper.getWritableDatabase();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Replaces any earlier row for the task, resets sent to 0 and sets due dueInMs from now. A
     * notice of 1 turns its notification on.
     */
    private void putTask(int task, int state, int notice, long dueInMs) {
        db.execSQL("INSERT OR REPLACE INTO tbl_task (_id, state, notice, due, sent) VALUES (?, ?, ?, ?, 0)",
                new Object[]{task, state, notice, System.currentTimeMillis() + dueInMs});
    }

    /** Starts the service and returns how far ahead its alarm is set. */
    private long runService() {
        long now = System.currentTimeMillis();
        Robolectric.buildService(TaskService.class).create().startCommand(0, 1);
        // Measured from the time taken before the start, so the assertions allow about a second of
        // slack.
        return alarms.getNextScheduledAlarm().triggerAtTime - now;
    }

    @Test
    public void dueTaskGetsOneNotification() {
        // A task due within a second is notified in this pass, and the alarm falls back to the
        // regular period.
        putTask(3, 0, 1, 1000);
        assertEquals(PERIOD, runService(), 1000);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notice = shadowOf(nm).getNotification(0);
        assertEquals("Task 3 reminder", notice.extras.getString(Notification.EXTRA_TITLE));
        Intent opens = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertTrue(helper.isTaskNoticSent(3));

        // With the sent flag now set, a second pass posts no new notification.
        nm.cancelAll();
        runService();
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void alarmFollowsTheTasks() {
        // One minute ahead is sooner than the period, so the alarm is set for task 2's due moment
        // and nothing is notified yet.
        putTask(2, 0, 1, 60 * 1000);
        assertEquals(60 * 1000, runService(), 1500);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).size());

        putTask(3, 0, 1, 10 * 60 * 1000);
        putTask(2, 0, 1, 5 * 60 * 1000);
        // Both tasks now lie beyond the period, so the alarm falls back to it. The pass is
        // expected to clear both sent flags that were set here.
        db.execSQL("UPDATE tbl_task SET sent = 1");
        assertEquals(PERIOD, runService(), 1000);
        assertFalse(helper.isTaskNoticSent(2) || helper.isTaskNoticSent(3));

        // Task 3 has ended (state 1) and task 2 has its notice off, so the pass is expected to set
        // no alarm.
        putTask(3, 1, 1, 0);
        putTask(2, 0, 0, 0);
        Robolectric.buildService(TaskService.class).create().startCommand(0, 1);
        assertNull(alarms.getNextScheduledAlarm());

        // The receiver only starts the service again, which the application shadow records.
        new TaskAlarmReceiver().onReceive(app, new Intent());
        assertEquals(TaskService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
