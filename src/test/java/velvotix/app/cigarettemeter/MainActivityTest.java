/*
 * Checks MainActivity under Robolectric: creating it must start TaskService, and each button click
 * must start its expected screen.
 */
package velvotix.app.cigarettemeter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startRunsRemindersAndOpensBothScreens() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Application app = RuntimeEnvironment.getApplication();
        // The service start is recorded on the application as soon as MainActivity's onCreate
        // runs, before any click.
        assertEquals(TaskService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        ShadowActivity shadow = shadowOf(main);
        main.findViewById(R.id.btnAddOneSmoke).performClick();
        // getNextStartedActivity removes each recorded intent it returns, so the following check
        // sees only the import click's intent.
        assertEquals(AddOneSmokeActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.btnImport).performClick();
        assertEquals(TabImportActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }
}
