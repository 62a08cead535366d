/*
 * Robolectric tests of InstallReceiver, which keeps the three cache files of app lists in step
 * with package added and removed broadcasts. file and packages read a cache file back by
 * deserializing its AppList and listing the package names. broadcast resolves the receiver that
 * the manifest registers and calls onReceive on a new instance of it. The other two tests set
 * context themselves and call addPackage and removePackage directly.
 */
package app.cyrevia.model;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;

import app.cyrevia.Host;
import app.cyrevia.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class InstallReceiverTest {

    static File file(String name) {
        return new File(Host.app().getFilesDir(), name);
    }

    static List<String> packages(String name) throws Exception {
        List<String> names = new ArrayList<>();
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file(name)))) {
            for (AppEntry entry : ((AppList) in.readObject()).entries) names.add(entry.getPackageName());
        }
        return names;
    }

    /** Delivers the broadcast as the system does: to the receiver that the manifest registers for it. */
    static void broadcast(String action, String packageName) throws Exception {
        Intent intent = new Intent(action, Uri.parse("package:" + packageName));
        List<ResolveInfo> receivers = Host.app().getPackageManager().queryBroadcastReceivers(intent, 0);
        // Exactly one registered receiver must match the intent, or get(0) could pick the wrong
        // one.
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(Host.app(), intent);
    }

    @Test
    public void packageBroadcastsKeepTheCacheFilesInStep() throws Exception {
        Host.install("com.example.notes", "Notes", 300, 0);
        Host.start();

        Host.install("com.example.maps", "Maps", 200, 0);
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.maps");
        // Host.start has left an internal.apps file for the added package to be written into.
        assertTrue(packages("internal.apps").contains("com.example.maps"));
        MainActivity second = Host.start().get();
        // A second activity loads from the updated cache and counts three apps.
        assertEquals(3, Host.adapter(second).apps.size());

        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.notes");
        assertFalse(packages("internal.apps").contains("com.example.notes"));

        // A package the package manager doesn't know is not added, so internal.apps keeps the same
        // length.
        long written = file("internal.apps").length();
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.unknown");
        assertEquals(written, file("internal.apps").length());
    }

    @Test
    public void addPackageFilesEachKindWhereItBelongs() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Core carries both the system and external flags, and the test expects it to land in
        // system.apps.
        Host.install("com.example.core", "Core", 10, ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_EXTERNAL_STORAGE);
        Host.install("com.example.sd", "Sd", 10, ApplicationInfo.FLAG_EXTERNAL_STORAGE);
        Host.install("com.example.user", "User", 10, 0);
        InstallReceiver receiver = new InstallReceiver();
        receiver.context = Host.app();

        // With no cache file present, addPackage creates none; it only adds to files that already
        // exist.
        receiver.addPackage("com.example.user");
        assertFalse(file("internal.apps").exists());

        // Calls with no labels leave an empty list in each file.
        Host.writeCache("system.apps");
        Host.writeCache("internal.apps");
        Host.writeCache("external.apps");
        receiver.addPackage("com.example.core");
        receiver.addPackage("com.example.sd");
        receiver.addPackage("com.example.user");
        assertEquals("[com.example.core]", packages("system.apps").toString());
        assertEquals("[com.example.sd]", packages("external.apps").toString());
        assertEquals("[com.example.user]", packages("internal.apps").toString());
    }

    @Test
    public void removePackageSearchesInternalThenExternalThenSystem() throws Exception {
        InstallReceiver receiver = new InstallReceiver();
        receiver.context = Host.app();
        Host.writeCache("internal.apps", "a", "b");
        Host.writeCache("external.apps", "b", "c");
        Host.writeCache("system.apps", "b", "c", "d");

        // b is in all three files but leaves only internal.apps. c, absent there, leaves
        // external.apps, and d leaves system.apps. Each removal stops at the first file holding
        // the package, so the lists become [a], [b] and [b, c].
        receiver.removePackage("b");
        receiver.removePackage("c");
        receiver.removePackage("d");
        assertEquals("[a]", packages("internal.apps").toString());
        assertEquals("[b]", packages("external.apps").toString());
        assertEquals("[b, c]", packages("system.apps").toString());
    }
}
