/*
 * A short-lived service that, on each start, reads two reminder tasks through DataHelper and posts
 * a notification when one is due within two seconds. It then schedules an RTC_WAKEUP alarm to
 * TaskAlarmReceiver for the next check and stops itself. When neither task is active, the alarm is
 * cancelled instead. Notification-sent flags kept in DataHelper stop a task from being notified
 * twice until both tasks are more than PERIOD away.
 */
package velvotix.app.cigarettemeter;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

public class TaskService extends Service {

	private AlarmManager am; 
	private PendingIntent pi; 
	private NotificationManager nm;
    /**
     * Two minutes in milliseconds; the longest wait between checks.
     */
    private static final int PERIOD = 120 * 1000;
    /**
     * A task whose remaining time is at most 2000 ms is treated as due.
     */
    private static final int MIN_ACTIVATED_TIME = 2000;
    /**
     * Static, but replaced with a new helper on each checkTasks call.
     */
    static DataHelper dHelper;

    public void onCreate() {
        super.onCreate();
		am = (AlarmManager) getSystemService(Context.ALARM_SERVICE); 
		Intent intent = new Intent(this, TaskAlarmReceiver.class); 
		// The same intent and request code are used each time, so am.cancel(pi) matches any alarm
		// set earlier.
		pi = PendingIntent.getBroadcast(this, 0, intent, 0);			
		nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {		
		stepTimer();		
		return START_REDELIVER_INTENT;
	}	
	
	public void onDestroy() {
		super.onDestroy();
	}
	
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void stepTimer() {	
		// Returns -1 when no task is active, after checkTasks has already cancelled the alarm.
		int time = checkTasks(this);

		if (time >= 0) {
			// Cancelling before setting keeps at most one pending alarm.
			am.cancel(pi); 
			am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time, pi);
		}
		stopSelf();
	}	
	
	private void stopTimer() {		
		am.cancel(pi); 
		stopSelf();
	}		
	
	@SuppressLint("NewApi") private void sendNotic(int task) {
		Intent intent = new Intent(this, MainActivity.class);
		PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);		 
		String title,text;
		// Task 2 gets its own texts; any other value uses the task 3 texts.
		if (task == 2) {
			title =  getResources().getString(R.string.task2Notic_quickTitle);
			text =  getResources().getString(R.string.task2Notic_txt); 
		} else {
			title =  getResources().getString(R.string.task3Notic_quickTitle); 
			text =  getResources().getString(R.string.task3Notic_txt); 			
		}
        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        int icon;
        if (BaseApp.API_LEVEL > Build.VERSION_CODES.KITKAT_WATCH) {
        	icon = R.drawable.smoke_icon24;
        } else {   
        	icon = R.drawable.ic_launcher;
        }        
		
		Notification mNotification = new NotificationCompat.Builder(this)
			.setContentTitle(title)
			.setContentText(text)
			.setSmallIcon(icon)
			.setLargeIcon(bm)
        	.setAutoCancel(true)
        	.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND)
			.setContentIntent(pIntent)
			.build(); 	
								
		NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE); 
		// The fixed id 0 makes a new notification replace the previous one.
		notificationManager.notify(0, mNotification);
	}
		
	private int checkTasks(Context context) {
		dHelper = new DataHelper(context);
		String[] task2info = dHelper.getTask2info(true);		
		int[] task3info = dHelper.getTask3info();	

		if (((task2info[0] != null) && (task2info[5].equals("1"))) || ((task3info[0] != 0) && (task3info[2] != 1) && (task3info[3] == 1))) {			
			// The sentinel exceeds PERIOD, so a task that does not apply never drives the
			// schedule.
			int t2sec = 999999999;			
			int t3sec = 999999999;			
			if ((task3info[0] != 0) && (task3info[2] == 0))
				t3sec = task3info[4] * 1000;

			// A missing or unparsable value leaves t2sec at the sentinel.
			try {
				if (task2info[0] != null)
					t2sec = Integer.parseInt(task2info[4]) * 1000;
			} catch (NumberFormatException nfe) {
			} catch (NullPointerException e) {
			}	
	
			// With both tasks over two minutes away, setTaskNoticSent(0, false) is called and the
			// next check comes in PERIOD.
			if ((t2sec > PERIOD) && (t3sec > PERIOD)) {
				dHelper.setTaskNoticSent(0, false);
				return PERIOD;
			}

			// Task 3 is checked first, so if both are due only task 3 is notified in this round.
			if (t3sec <= MIN_ACTIVATED_TIME) {
				if ((task3info[3] ==1) && ( ! dHelper.isTaskNoticSent(3)) ) {
					sendNotic(3);
					dHelper.setTaskNoticSent(3, true);
				}
				return PERIOD;
			} else 	if (t2sec <= MIN_ACTIVATED_TIME) {
				if ((task2info[5].equals("1")) && (! dHelper.isTaskNoticSent(2)) ) {
					sendNotic(2);
					dHelper.setTaskNoticSent(2, true);
				}
				return PERIOD;
			}

			// Otherwise the check waits for the nearer task, e.g. t2sec 90000 and t3sec 200000
			// give an alarm in 90 s.
			if (t3sec > t2sec) 
				return t2sec;
			else 
				return t3sec;
		} else {	
			stopTimer();
		}
		
	return -1;
	}
		
}
