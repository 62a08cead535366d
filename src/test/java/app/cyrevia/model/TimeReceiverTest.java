/*
 * Robolectric tests of the timed clean-up of shared app files. Sharing stores a sentFolder path in
 * default preferences and schedules a wake-up alarm about an hour later aimed at TimeReceiver, and
 * the alarm firing deletes that folder. Without that preference, a received intent deletes
 * nothing.
 */
package app.cyrevia.model;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import app.cyrevia.Host;
import app.cyrevia.R;
import app.cyrevia.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TimeReceiverTest {

    @Test
    public void sentFolderIsDeletedWhenTheAlarmFires() throws Exception {
        Host.install("com.example.notes", "Notes", 300, 0);
        ActivityController<MainActivity> controller = Host.start();
        MainActivity activity = controller.get();
        // Selects every app, presses share and picks the first dialog item, which leaves files in
        // the sent folder.
        Host.home(activity).selectAll();
        activity.findViewById(R.id.shareButt).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Host.settle();
        // Taken after the share, so the trigger must fall within 60_000 ms of now plus 3600_000
        // ms, one hour.
        long now = System.currentTimeMillis();
        controller.pause().stop().destroy();

        final File folder = new File(PreferenceManager.getDefaultSharedPreferences(activity).getString("sentFolder", null));
        assertTrue(folder.listFiles().length > 0);
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(now + 3600_000, alarm.getTriggerAtMs(), 60_000);
        PendingIntent operation = alarm.operation;
        assertEquals(TimeReceiver.class.getName(), shadowOf(operation).getSavedIntent().getComponent().getClassName());

        operation.send();
        // The deletion isn't checked right after send; waitFor polls until the folder is gone.
        Host.waitFor(() -> !folder.exists());
        assertFalse(folder.exists());
    }

    @Test
    public void withoutASentFolderNothingIsDeleted() throws Exception {
        File folder = new File(Host.app().getFilesDir(), "cache");
        new File(folder, "kept.apk").getParentFile().mkdirs();
        new File(folder, "kept.apk").createNewFile();
        // The intent has no extras and no sentFolder was stored in this test, so the cache
        // folder's file must survive. The sleep gives any late work time to run before the check.
        new TimeReceiver().onReceive(Host.app(), new Intent());
        Thread.sleep(100);
        assertTrue(new File(folder, "kept.apk").exists());
    }
}
