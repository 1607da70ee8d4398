package velvotix.app.cigarettemeter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives TaskService's alarm and starts the service again for the next check.
 */
public class TaskAlarmReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        context.startService(new Intent(context, TaskService.class));
    }
}
