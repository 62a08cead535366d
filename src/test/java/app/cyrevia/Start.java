/*
 * Starts the app under Robolectric, its host here; the README's start command runs it. Not a test:
 * the plain test run leaves it out. Each APK file named on the command line is installed as a
 * package, MainActivity starts as Android starts it, the storage permission is granted as a user
 * answers the prompt, and once the list is loaded the header and rows are printed and the window
 * is drawn into target/start.png.
 */
package app.cyrevia;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import app.cyrevia.adapter.AppListAdapter;
import app.cyrevia.model.AppEntry;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Entry point for the start command; it passes the APK paths to the JUnit run and turns the result
 * into an exit code.
 */
public class Start {

    public static void main(String[] args) {
        // JUnit creates Run itself, so the paths travel through a system property, joined with the
        // path separator and split apart again in start.
        System.setProperty("cyrevia.apks", String.join(File.pathSeparator, args));
        // JUnitCore honours Run's RunWith annotation, so the app starts inside Robolectric's
        // environment.
        Result result = new JUnitCore().run(Run.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit code 0 only when the run succeeded; otherwise failure traces are printed first and
        // the code is 1.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Native graphics mode is what lets window.draw produce real pixels for the PNG.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {

        @Test
        public void start() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            PackageManager packageManager = app.getPackageManager();
            // With no arguments, the default "" splits into a single empty element, which the next
            // line skips.
            for (String path : System.getProperty("cyrevia.apks", "").split(File.pathSeparator)) {
                if (path.isEmpty()) continue;
                String apk = new File(path).getAbsolutePath();
                // getPackageArchiveInfo parses the APK's manifest; a null result means the file
                // could not be read as a package.
                PackageInfo info = packageManager.getPackageArchiveInfo(apk, 0);
                if (info == null) throw new IllegalArgumentException("not an APK file: " + path);
                // Points the source paths at the archive so the app finds the real APK file when
                // it reads sizes or copies it.
                info.applicationInfo.sourceDir = apk;
                info.applicationInfo.publicSourceDir = apk;
                shadowOf(packageManager).installPackage(info);
            }

            // Only create runs before the grant, so whatever permission onCreate requests is asked
            // for while still denied, and start and resume follow the grant.
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            MainActivity activity = controller.start().resume().visible().get();

            RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);
            // The app's tasks run on real threads here, so the main looper is polled for up to 200
            // rounds of 50 ms, about ten seconds, until the adapter is set.
            for (int i = 0; i < 200 && list.getAdapter() == null; i++) {
                shadowOf(getMainLooper()).idle();
                Thread.sleep(50);
            }
            if (list.getAdapter() == null) throw new IllegalStateException("the list did not load");

            System.out.println(((TextView) activity.findViewById(R.id.appsView)).getText());
            for (AppEntry entry : ((AppListAdapter) list.getAdapter()).apps) {
                System.out.println(entry.getLabel() + "  " + entry.getVersionName() + "  " + entry.getSizeText());
            }

            View window = activity.getWindow().getDecorView();
            // The decor view has its size by now because visible() attached and laid out the
            // window.
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            File png = new File("target/start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("window drawn into " + png);
        }
    }
}
