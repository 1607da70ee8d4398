/*
 * Start screen with two buttons: one opens the screen for adding a single smoke and the other
 * opens the import. onCreate also starts TaskService, so the reminder checks run whenever this
 * screen is created.
 */
package velvotix.app.cigarettemeter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Start screen: opens adding one smoke and the import, and starts TaskService so reminders run.
 */
public class MainActivity extends BaseActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // super.onCreate must run first because BaseActivity opens db there. The layout must be
        // set before findViewById can find the two buttons.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        findViewById(R.id.btnAddOneSmoke).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(MainActivity.this, AddOneSmokeActivity.class));
            }
        });

        findViewById(R.id.btnImport).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(MainActivity.this, TabImportActivity.class));
            }
        });

        startService(new Intent(this, TaskService.class));
    }
}
