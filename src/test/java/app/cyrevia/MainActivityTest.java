package app.cyrevia;

import android.app.Dialog;

import app.cyrevia.model.AppEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static List<String> labels(MainActivity activity) {
        List<String> labels = new ArrayList<>();
        for (AppEntry entry : Host.adapter(activity).apps) labels.add(entry.getLabel());
        return labels;
    }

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
        assertEquals("Total: 3  |  Selected: 0", Host.header(first.get()));
        assertEquals("[Cyrevia, Maps, Notes]", labels(first.get()).toString());
        first.get().onBackPressed();
        assertTrue(first.get().isFinishing());
        first.pause().stop().destroy();
        ShadowDialog.reset();

        Host.install("com.example.later", "Later", 100, 0);
        MainActivity second = Host.start().get();
        assertEquals("[Cyrevia, Maps, Notes]", labels(second).toString());
        assertFalse(welcomeShown());
    }
}
