/*
 * Covers MainActivity's start-up and its navigation drawer. The first test expects a first start
 * to show a welcome dialog, write the system.apps and internal.apps files and list the scanned
 * packages. A second start must show the same list and no welcome, even though a package was
 * installed in between. The second test opens the drawer through the toolbar's navigation button
 * and checks what each drawer item starts or shows.
 */
package app.cyrevia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.widget.ImageButton;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.cyrevia.activities.MyPreferences;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The welcome dialog is recognised as an instance of exactly Dialog, not a subclass such as
     * AlertDialog, that is still showing.
     */
    static boolean welcomeShown() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.getClass() == Dialog.class && dialog.isShowing()) return true;
        }
        return false;
    }

    @Test
    public void firstStartScansAndLaterStartsReadTheCache() throws Exception {
        Host.install("com.example.notes", "Notes", 300, 0);
        Host.install("com.example.maps", "Maps", 200, 0);

        ActivityController<MainActivity> first = Host.start();
        assertTrue(welcomeShown());
        File files = first.get().getFilesDir();
        assertTrue(new File(files, "system.apps").exists());
        assertTrue(new File(files, "internal.apps").exists());
        // The total of 3 counts the two installed packages plus the app itself.
        assertEquals("Total: 3  |  Selected: 0", Host.header(first.get()));
        assertEquals("[Cyrevia, Maps, Notes]", Host.labels(Host.adapter(first.get()).apps).toString());
        first.get().onBackPressed();
        assertTrue(first.get().isFinishing());
        first.pause().stop().destroy();
        // Clears the shown-dialog record so welcomeShown sees only dialogs from the second start.
        ShadowDialog.reset();

        // Later is installed but must not be listed, which shows the second start reads the cache
        // files instead of rescanning.
        Host.install("com.example.later", "Later", 100, 0);
        MainActivity second = Host.start().get();
        assertEquals("[Cyrevia, Maps, Notes]", Host.labels(Host.adapter(second).apps).toString());
        assertFalse(welcomeShown());
    }

    /**
     * Triggers a drawer item, settles, and returns the next started activity, or null when the
     * item started none.
     */
    static Intent choose(MainActivity activity, int item) {
        ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(item, 0);
        Host.settle();
        return shadowOf(Host.app()).getNextStartedActivity();
    }

    @Test
    public void drawerItemsDoTheirActions() throws Exception {
        MainActivity activity = Host.start().get();
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // The toolbar's navigation button is its ImageButton child; clicking it opens the drawer.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        // The drawer slides over time: advancing the clock, calling computeScroll and idling lets
        // the slide finish before the open state is checked.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll();
        shadowOf(getMainLooper()).idle();
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        // About starts no activity, shows a dialog and closes the drawer.
        assertNull(choose(activity, R.id.navAbout));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll();
        shadowOf(getMainLooper()).idle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        assertEquals("market://details?id=app.cyrevia", choose(activity, R.id.navRate).getDataString());
        assertTrue(choose(activity, R.id.navMore).getDataString().startsWith("http://play.google.com/store/apps/dev?id="));
        assertEquals(MyPreferences.class.getName(), choose(activity, R.id.navSettings).getComponent().getClassName());
        Intent mail = choose(activity, R.id.navFeedback).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:support@mail.example", mail.getDataString());
        // The subject is the app name and its version name, joined by " - ".
        assertEquals("Cyrevia - 1.0", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        choose(activity, R.id.navShare);
        // The positive button shares a copy of the app's own APK, and the copy must have the same
        // length as the installed file at sourceDir.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        Intent apk = shadowOf(Host.app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        File copy = new File(apk.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getPath());
        assertEquals(new File(activity.getApplicationInfo().sourceDir).length(), copy.length());
        choose(activity, R.id.navShare);
        // The negative button shares the store link as text instead.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.settle();
        String link = shadowOf(Host.app()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(link.endsWith("details?id=app.cyrevia"));

        // Empties the adapter; choosing Apps must reload it with the one entry, the app itself,
        // since this test installs no packages.
        Host.adapter(activity).apps.clear();
        choose(activity, R.id.navApps);
        assertEquals(1, Host.adapter(activity).apps.size());
    }
}
