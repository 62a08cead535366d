/*
 * Robolectric tests of how the home fragment builds its list from three serialized cache files in
 * the app's files directory: internal.apps, system.apps and external.apps. They also check when
 * loadApps rescans installed packages instead of reading those files. Each test starts with two
 * installed packages, one flagged as a system app, and a started main activity whose home fragment
 * is held in home. The tests set sortOrder and showSystemApps directly, then read the labels
 * through loaded.
 */
package app.cyrevia.fragments;

import android.content.pm.ApplicationInfo;
import android.os.Environment;

import app.cyrevia.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    HomeFragment home;
    File files;

    @Before
    public void start() throws Exception {
        Host.install("com.example.notes", "Notes", 300, 0);
        Host.install("com.example.core", "Core", 400, ApplicationInfo.FLAG_SYSTEM);
        home = Host.home(Host.start().get());
        files = home.getActivity().getFilesDir();
    }

    List<String> loaded() {
        return Host.labels(home.appList);
    }

    @Test
    public void readAppListsFollowsSystemAppsAndSortOrder() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Host.writeCache("internal.apps", "b", "a");
        Host.writeCache("system.apps", "s");
        Host.writeCache("external.apps", "e");

        // An unknown order keeps file order, so b stays before a. system.apps is skipped until
        // showSystemApps is set.
        home.sortOrder = "no such order";
        home.readAppLists();
        assertEquals("[b, a, e]", loaded().toString());
        home.showSystemApps = true;
        home.readAppLists();
        assertEquals("[b, a, s, e]", loaded().toString());
        assertEquals(4, home.totalCount);

        home.sortOrder = "a to z";
        // A file whose bytes can't be deserialized and a deleted file each add nothing, so only
        // the system list is left.
        new FileOutputStream(new File(files, "internal.apps")).write("corrupt".getBytes());
        new File(files, "external.apps").delete();
        home.readAppLists();
        assertEquals("[s]", loaded().toString());
    }

    @Test
    public void loadAppsScansOnlyWhenACacheFileIsMissing() throws Exception {
        Host.writeCache("system.apps", "cached");
        home.showSystemApps = true;
        home.loadApps();
        Host.settle();
        assertTrue(loaded().contains("cached"));

        // With storage mounted, external.apps is expected. It is missing, so the next load
        // rescans, replaces the cached label and writes that file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        home.loadApps();
        Host.settle();
        assertEquals("[Core, Cyrevia, Notes]", loaded().toString());
        assertTrue(new File(files, "external.apps").exists());

        Host.writeCache("system.apps", "cached");
        new File(files, "internal.apps").delete();
        home.loadApps();
        Host.settle();
        assertEquals("[Core, Cyrevia, Notes]", loaded().toString());
    }
}
