/*
 * Lets the user record one smoked cigarette with a chosen cigarette, date and time, or edit an
 * existing record when a positive id is passed in. The initial values (date, time, record id,
 * cigarette name) come from the launching Intent on first creation and from the saved Bundle after
 * recreation, and onSaveInstanceState writes them back under the same keys. onCreate fills the
 * spinner from the user's cigarette list, limits the date picker's range, switches the labels for
 * editing and preselects the passed values. The Complete button calls setSmokes, which builds a
 * date-time string from the pickers and either edits or inserts the record, shows a toast, reports
 * to analytics and finishes.
 */
package velvotix.app.cigarettemeter;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class AddOneSmokeActivity extends BaseActivity
{
    private static final String GA_SCREEN_LABEL="ADD ONE SMOKE SCREEN";
    private DatePicker dtpDate;
    private TimePicker tpkTime;
    private ArrayList<String> cigarette;
    private ArrayAdapter<String> cigaAdapter;
    private Spinner spnCiga;

    /**
     * Year, 1-based month and day; onCreate subtracts one from the month for the picker's 0-based
     * months.
     */
    private int[] inDate;
    /**
     * Hour and minute; when null, the picker is moved only to the current hour.
     */
    private int[] inTime;
    /**
     * Zero, the default when the extra is absent, means add mode; any positive value switches both
     * the labels and setSmokes to editing.
     */
    private int inId;//Id записи, которую нужно отредактировать
    /**
     * Name of the cigarette to preselect; it is ignored when the name is not in the user's list.
     */
    private String inCiga;

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_addonesmoke);

        Intent intent=getIntent();

        // After recreation the Bundle is used instead of the Intent; it holds the originally
        // passed inputs, which onSaveInstanceState stores unchanged.
        if(savedInstanceState != null)
        {
            inDate = savedInstanceState.getIntArray("in_date");
            inTime = savedInstanceState.getIntArray("in_time");
            inId = savedInstanceState.getInt("in_id",0);
            inCiga = savedInstanceState.getString("in_ciga");
        }
        else
        {
            inDate = intent.getIntArrayExtra("in_date");
            inTime = intent.getIntArrayExtra("in_time");
            inId = intent.getIntExtra("in_id",0);
            inCiga = intent.getStringExtra("in_ciga");
        }

        if(inId>0)
        {
            TextView lblTv = (TextView) findViewById(R.id.txtCustomSmoke_label);
            TextView desclTv = (TextView) findViewById(R.id.txtCustomSmoke_descript);

            lblTv.setText(R.string.addOneSmokeEdit_label);
            desclTv.setText(R.string.addOneSmokeEdit_descript);
        }

        dtpDate = (DatePicker) findViewById(R.id.datePicker1);
        tpkTime = (TimePicker) findViewById(R.id.timePicker1);

        cigarette = this.getUserCigaList();

        cigaAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, cigarette);
        cigaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spnCiga = (Spinner) findViewById(R.id.spnCigaList);
        spnCiga.setAdapter(cigaAdapter);

        // Fallback selection is the position of the cigarette returned by getTempCiga, used when
        // no cigarette was passed or the passed one is not in the list; getPosition gives -1 for a
        // name that is absent.
        String tempCiga = getTempCiga();
        int cigaPosition = cigaAdapter.getPosition(tempCiga);

        // Если сигарета не передана
        if (inCiga == null)
        {
            spnCiga.setSelection(cigaPosition);
        }
        else
        {
            // Получаем позицию переданной сигареты
            int inCPos = cigaAdapter.getPosition(inCiga);

            // Если такая сигарета есть в списке
            if (inCPos >= 0)
            {
                spnCiga.setSelection(inCPos);
            }
            else
            {
                spnCiga.setSelection(cigaPosition);
            }
        }

        // setMinDate and setMaxDate need API 11, so on older devices the date picker has no
        // bounds.
        if(BaseApp.API_LEVEL >= Build.VERSION_CODES.HONEYCOMB)
        {
            try
            {
                long appCreated = getAppRegTimestamp();
                long currTime = System.currentTimeMillis();

                // Within the first 24 hours (86,400,000 ms) after registration, the lower bound
                // moves back one day. For example, registration 2 hours ago allows dates from 22
                // hours before now, so yesterday can still be picked; registration 3 days ago
                // makes registration itself the earliest date.
                if ((currTime - appCreated) <= (24 * 60 * 60 * 1000))
                {
                    dtpDate.setMinDate(appCreated - (24 * 60 * 60 * 1000));//Отнимаем сутки от даты регистрации
                }
                else
                {
                    dtpDate.setMinDate(appCreated);
                }

                dtpDate.setMaxDate(currTime);
            }
            catch (IllegalStateException e)
            {
                Log.d("CIGA TEST", "AddOneSmokeActivity IllegalStateException:" + e);
            }
        }

        //Устанавливаем формат 24 часа, если неделя начинается с 1-го дня
        if ( this.getStartWeekDay()==1 )
        {
            tpkTime.setIs24HourView(true);
        }


        if ( inDate!=null )
        {
            // For example, inDate {year, 3, 15} shows the 15th of March, month index 2. A short
            // array or an invalid date is reported to analytics instead of crashing the screen.
            try
            {
                // От 0 до 11
                dtpDate.updateDate( inDate[0], inDate[1]-1, inDate[2] );
            }
            catch ( Exception e)
            {
                sendGASimpleExeption("AddOneSmokeActivity. dtpDate.updateDate. Exception:"+e,false);
            }
        }

        if ( inTime!=null )
        {
            try
            {
                tpkTime.setCurrentHour( inTime[0] );
                tpkTime.setCurrentMinute( inTime[1] );
            }
            catch ( Exception e)
            {
                sendGASimpleExeption("AddOneSmokeActivity. tpkTime.setCurrentHour/Minute. Exception:"+e,false);
            }
        }
        else
        {
            // Without a passed time, only the hour is set to now; the minute keeps the picker's
            // own value.
            try
            {
                Date date = new Date();
                Calendar calendar = GregorianCalendar.getInstance();
                calendar.setTime(date);

                int h = calendar.get(Calendar.HOUR_OF_DAY);

                tpkTime.setCurrentHour( h );
            }
            catch ( Exception e){}
        }

        Button btnComplete=(Button)findViewById(R.id.btnCustomSmokeComplete);
        btnComplete.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                setSmokes();
            }
        });

        Button btnCancel=(Button)findViewById(R.id.btnCustomSmokeCancel);
        btnCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Cancel writes nothing and returns RESULT_CANCELED.
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        BaseApp.getGaTracker().set(Fields.SCREEN_NAME, GA_SCREEN_LABEL);
    }

    /**
     * The record's timestamp is built as year-month-day hour:minute:00 from the two pickers and
     * the spinner's selected name; the write is done by base-class methods.
     */
    private void setSmokes()
    {
        String selectedCiga = spnCiga.getSelectedItem().toString();

        // Date Actual
        int year 	= dtpDate.getYear();
        // Picker months are 0-based, so adding one stores them 1-based, the same convention that
        // inDate uses.
        int month 	= dtpDate.getMonth()+1;
        int day 	= dtpDate.getDayOfMonth();

        String extDate 	= year+"-"+getStringDateFromInteger(month)+"-"+getStringDateFromInteger(day);
        // Seconds are always written as 00 because the time picker has no seconds field.
        String extTime 	= getStringDateFromInteger(tpkTime.getCurrentHour())+":"+getStringDateFromInteger(tpkTime.getCurrentMinute())+":00";

        // A positive inId updates the existing record with that id instead of inserting a new one.
        if(this.inId>0)
        {
            boolean isSuccess = editSmokeItem(this.inId,selectedCiga,extDate+" "+extTime);

            if(isSuccess)
            {
                String msg = getResources().getString(R.string.addSmokeOneEdit_successMsg);
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();

                sendGAEvent(GA_SCREEN_LABEL, "Edit Smoke Item", "Edit", selectedCiga, 1L);
                selectedCiga=null;
            }
            else
            {
                String msg = getResources().getString(R.string.addSmokeOneEdit_failMsg);
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();

                sendGASimpleExeption("AddOneSmokeActivity:setSmokes(). Выкуренную сигарету не удалось изменить",false);
            }
        }
        else
        {
            boolean isSuccess = setSmokeRecord(selectedCiga, extDate+" "+extTime);

            if(isSuccess)
            {
                String msg = getResources().getString(R.string.addSmokeOne_successMsg);
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();

                sendGAEvent(GA_SCREEN_LABEL, "Check Smoke", "Add One Smoke Screen", selectedCiga, 1L);
            }
            else
            {
                String msg = getResources().getString(R.string.addSmokeOne_failMsg);
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();

                sendGASimpleExeption("AddOneSmokeActivity:setSmokes(). Выкуренную сигарету не удалось добавить",false );
            }
        }

        // Reached after both success and failure, so the caller always gets RESULT_OK; the outcome
        // shows only in the toast and the analytics report.
        setResult(RESULT_OK);
        finish();
    }

    // SAVE INSTANCE
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Stores the original inputs, not the current picker values, under the keys onCreate
        // reads, so a recreated screen keeps the same mode and target record.
        super.onSaveInstanceState(outState);

        outState.putIntArray("in_date", inDate);
        outState.putIntArray("in_time", inTime);
        outState.putInt("in_id",inId);
        outState.putString("in_ciga", inCiga);
    }

    @Override
    public void onStart()
    {
        // Sends a screen view each time the screen becomes visible, using the screen name set in
        // onCreate.
        super.onStart();

        // GA
        BaseApp.getGaTracker().send(MapBuilder.createAppView().build());
    }
}
