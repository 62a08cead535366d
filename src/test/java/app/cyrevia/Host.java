/*
 * Test helper: installs packages whose APKs are real files, and starts MainActivity as Android
 * does, with the storage permission granted and the app's AsyncTasks run until the list is loaded.
 */
package app.cyrevia;

import android.Manifest;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.cyrevia.adapter.AppListAdapter;
import app.cyrevia.fragments.HomeFragment;
import app.cyrevia.model.AppEntry;
import app.cyrevia.model.AppList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

public class Host {

    private static PausedExecutorService tasks;

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Installs a package whose APK is a file of size bytes. */
    public static void install(String packageName, String label, int size, int flags) throws IOException {
        File apk = new File(app().getCacheDir(), packageName + ".apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(new byte[size]);
        }
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1." + size;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.flags = flags;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /** Writes a cache file of the app's files folder, one entry per name (as package and label). */
    public static void writeCache(String file, String... names) throws IOException {
        AppList list = new AppList();
        for (String name : names) list.add(new AppEntry(name, name, "/apk", "1 B", "v1", false, 0, 1));
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(app().getFilesDir(), file)))) {
            out.writeObject(list);
        }
    }

    public static List<String> labels(List<AppEntry> entries) {
        List<String> labels = new ArrayList<>();
        for (AppEntry entry : entries) labels.add(entry.getLabel());
        return labels;
    }

    public static ActivityController<MainActivity> start() {
        tasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return controller;
    }

    /** Runs the queued AsyncTasks and main-thread messages until none are left. */
    public static void settle() {
        for (int i = 0; i < 20; i++) {
            tasks.runAll();
            shadowOf(getMainLooper()).idle();
        }
    }

    /** Waits (bounded) for work on the app's own threads, running main-thread messages meanwhile. */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(20);
            settle();
        }
        settle();
    }

    /** Clicks the view that shows the text, as a user taps it. */
    public static boolean click(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (click(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    public static HomeFragment home(MainActivity activity) {
        return (HomeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container_body);
    }

    public static AppListAdapter adapter(MainActivity activity) {
        return (AppListAdapter) ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter();
    }

    public static String header(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.appsView)).getText().toString();
    }
}
