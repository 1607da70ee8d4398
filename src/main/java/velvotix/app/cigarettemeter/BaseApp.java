package velvotix.app.cigarettemeter;

import android.app.Application;
import android.os.Build;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

/**
 * The application: holds the API level the screens check and the one analytics tracker they send
 * through.
 */
public class BaseApp extends Application
{
    public static final int API_LEVEL = Build.VERSION.SDK_INT;
    // Placeholder property id: the analytics library here is a stand-in that sends nothing.
    private static final String GA_PROPERTY_ID = "UA-00000000-0";
    private static Tracker gaTracker;

    @Override
    public void onCreate()
    {
        super.onCreate();
        gaTracker = GoogleAnalytics.getInstance(this).getTracker(GA_PROPERTY_ID);
    }

    public static Tracker getGaTracker()
    {
        return gaTracker;
    }
}
