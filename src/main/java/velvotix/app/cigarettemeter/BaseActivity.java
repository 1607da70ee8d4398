package velvotix.app.cigarettemeter;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Base of the app's screens: opens the database and holds the record, settings, date and
 * analytics helpers they share.
 */
public class BaseActivity extends Activity
{
    protected SQLiteDatabase db;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        db = new DataHelper(this).getWritableDatabase();
    }

    @Override
    protected void onDestroy()
    {
        db.close();
        super.onDestroy();
    }

    public ArrayList<String> getUserCigaList()
    {
        ArrayList<String> list = new ArrayList<String>();
        Cursor c = db.query("tbl_ciga", new String[]{"name"}, null, null, null, null, "_id");
        while (c.moveToNext())
            list.add(c.getString(0));
        c.close();
        return list;
    }

    private String getSetting(String column)
    {
        Cursor c = db.query("tbl_settings", new String[]{column}, null, null, null, null, null);
        String value = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return value;
    }

    public String getTempCiga()
    {
        return getSetting("temp_ciga");
    }

    public int getStartWeekDay()
    {
        return Integer.parseInt(getSetting("start_week_day"));
    }

    /** The registration date as stored: yyyy-MM-dd HH:mm:ss, or yyyy-MM-dd HH:mm after an import. */
    public String getAppRegDate()
    {
        return getSetting("reg_date");
    }

    public void setAppRegDate(String date)
    {
        db.execSQL("UPDATE tbl_settings SET reg_date = ?;", new Object[]{date});
    }

    public long getAppRegTimestamp()
    {
        String date = getAppRegDate();
        String pattern = date.length() == 16 ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd HH:mm:ss";
        try
        {
            return new SimpleDateFormat(pattern, Locale.US).parse(date).getTime();
        }
        catch (ParseException e)
        {
            throw new IllegalStateException("Bad registration date: " + date, e);
        }
    }

    /** Column values of a smoke of the given cigarette from the user's list, or null when it is not there. */
    private ContentValues getCigaValues(String ciga)
    {
        Cursor c = db.query("tbl_ciga", new String[]{"nicotine", "tar", "cage", "price"}, "name = ?", new String[]{ciga}, null, null, null);
        ContentValues cv = null;
        if (c.moveToFirst())
        {
            cv = new ContentValues();
            cv.put("ciga", ciga);
            cv.put("nicotine", c.getDouble(0));
            cv.put("tar", c.getDouble(1));
            cv.put("cage", c.getInt(2));
            cv.put("price", c.getDouble(3));
        }
        c.close();
        return cv;
    }

    /** Stores one smoke recorded by hand; false when nothing was stored. */
    public boolean setSmokeRecord(String ciga, String date)
    {
        ContentValues cv = getCigaValues(ciga);
        if (cv == null)
            return false;
        cv.put("date", date);
        cv.put("manual", 1);
        return db.insert("tbl_smoke", null, cv) != -1;
    }

    /** Changes the cigarette and date of smoke id; false when no row has that id. */
    public boolean editSmokeItem(int id, String ciga, String date)
    {
        ContentValues cv = getCigaValues(ciga);
        if (cv == null)
            return false;
        cv.put("date", date);
        return db.update("tbl_smoke", cv, "_id = ?", new String[]{String.valueOf(id)}) > 0;
    }

    /** Two digits: 7 gives "07". */
    public String getStringDateFromInteger(int value)
    {
        return (value < 10 ? "0" : "") + value;
    }

    public boolean isNumeric(String str)
    {
        return str.matches("-?\\d+(\\.\\d+)?");
    }

    public boolean isNumericAndNotZero(String str)
    {
        return isNumeric(str) && Double.parseDouble(str) != 0;
    }

    /** Whole days from the first date to the second (yyyy-MM-dd, a time after it is ignored); negative when the second is earlier. */
    public int getDiffDate(String from, String to) throws ParseException
    {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        long diff = format.parse(to.substring(0, 10)).getTime() - format.parse(from.substring(0, 10)).getTime();
        return (int) (diff / (24 * 60 * 60 * 1000));
    }

    public void sendGAEvent(String screen, String category, String action, String label, Long value)
    {
        Tracker tracker = BaseApp.getGaTracker();
        tracker.set(Fields.SCREEN_NAME, screen);
        tracker.send(MapBuilder.createEvent(category, action, label, value).build());
    }

    public void sendGASimpleExeption(String description, boolean fatal)
    {
        BaseApp.getGaTracker().send(MapBuilder.createException(description, fatal).build());
    }
}
