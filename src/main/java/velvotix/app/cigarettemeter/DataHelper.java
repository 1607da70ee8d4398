package velvotix.app.cigarettemeter;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's database: smokes, the user's cigarettes, the settings row and the reminder tasks.
 * Tasks are rows of tbl_task keyed by task number (2 or 3), with their due moment in ms.
 */
public class DataHelper extends SQLiteOpenHelper
{
    private static final String DB_NAME = "cigarettemeter.db";
    private static final int DB_VERSION = 1;
    static final String DEFAULT_CIGA = "Cigarette";

    public DataHelper(Context context)
    {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE tbl_smoke (_id INTEGER PRIMARY KEY AUTOINCREMENT, ciga TEXT, nicotine REAL, tar REAL, cage INTEGER, price REAL, date TEXT, manual INTEGER);");
        db.execSQL("CREATE TABLE tbl_ciga (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, nicotine REAL, tar REAL, cage INTEGER, price REAL);");
        db.execSQL("CREATE TABLE tbl_settings (temp_ciga TEXT, reg_date TEXT, start_week_day INTEGER);");
        db.execSQL("CREATE TABLE tbl_task (_id INTEGER PRIMARY KEY, state INTEGER, notice INTEGER, due INTEGER, sent INTEGER DEFAULT 0);");

        db.execSQL("INSERT INTO tbl_ciga (name, nicotine, tar, cage, price) VALUES (?, ?, ?, ?, ?);", new Object[]{DEFAULT_CIGA, 0.5, 6, 20, 5});
        // The first start is the registration moment.
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        db.execSQL("INSERT INTO tbl_settings (temp_ciga, reg_date, start_week_day) VALUES (?, ?, ?);", new Object[]{DEFAULT_CIGA, now, 1});
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    /** {id, sent, state, notice, due} of the task, or null when it does not exist. */
    private long[] readTask(int task)
    {
        Cursor c = getReadableDatabase().rawQuery("SELECT _id, sent, state, notice, due FROM tbl_task WHERE _id = ?;", new String[]{String.valueOf(task)});
        try
        {
            return c.moveToFirst() ? new long[]{c.getLong(0), c.getLong(1), c.getLong(2), c.getLong(3), c.getLong(4)} : null;
        }
        finally
        {
            c.close();
        }
    }

    private static int secondsLeft(long due)
    {
        return (int) ((due - System.currentTimeMillis()) / 1000);
    }

    /**
     * [0] id (null when there is no task 2), [1] sent flag, [2] state, [3] notice,
     * [4] seconds until due (only withTimeLeft), [5] "1" when its notice is on.
     */
    public String[] getTask2info(boolean withTimeLeft)
    {
        String[] info = new String[6];
        long[] t = readTask(2);
        if (t != null)
        {
            for (int i = 0; i < 4; i++)
                info[i] = String.valueOf(t[i]);
            if (withTimeLeft)
                info[4] = String.valueOf(secondsLeft(t[4]));
            info[5] = info[3];
        }
        return info;
    }

    /** [0] id (0 when there is no task 3), [1] sent flag, [2] state (0 running, 1 ended), [3] notice on, [4] seconds until due. */
    public int[] getTask3info()
    {
        int[] info = new int[5];
        long[] t = readTask(3);
        if (t != null)
        {
            for (int i = 0; i < 4; i++)
                info[i] = (int) t[i];
            info[4] = secondsLeft(t[4]);
        }
        return info;
    }

    public boolean isTaskNoticSent(int task)
    {
        long[] t = readTask(task);
        return t != null && t[1] == 1;
    }

    /** Task 0 sets the flag of both tasks. */
    public void setTaskNoticSent(int task, boolean sent)
    {
        if (task == 0)
            getWritableDatabase().execSQL("UPDATE tbl_task SET sent = ?;", new Object[]{sent ? 1 : 0});
        else
            getWritableDatabase().execSQL("UPDATE tbl_task SET sent = ? WHERE _id = ?;", new Object[]{sent ? 1 : 0, task});
    }
}
