/*
 * Exercises MainActivity's home list under Robolectric. Before each test, four packages are
 * installed, one of them flagged as a system app, and the activity is started through Host. The
 * helpers drive the toolbar menu, the search view, the share button and each row's action dialog.
 * Each helper ends with Host.settle, so queued AsyncTasks and main-thread messages finish before
 * assertions read the adapter's entries. The tests cover filtering, selection, the sort and layout
 * settings, sharing and backup of the selection, and per-row actions, including rows that shift
 * after a removal.
 */
package app.cyrevia;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.CheckBoxPreference;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import app.cyrevia.activities.FilePickActivity;
import app.cyrevia.activities.MyPreferences;
import app.cyrevia.model.AppEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /**
     * Kept alongside the activity so a test can pause and resume the same instance, as when the
     * user comes back from the settings screen.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void start() throws Exception {
        // Host derives each version name from the APK size, so Mail becomes "1.100", which later
        // shows up in the backup file names.
        Host.install("com.example.notes", "Notes", 300, 0);
        Host.install("com.example.maps", "Maps", 200, 0);
        Host.install("com.example.mail", "Mail", 100, 0);
        // Core carries FLAG_SYSTEM, so it appears in the expected lists only after showsysapps is
        // checked.
        Host.install("com.example.core", "Core", 400, ApplicationInfo.FLAG_SYSTEM);
        controller = Host.start();
        activity = controller.get();
    }

    /**
     * Labels in adapter order; by default that is alphabetical, with the app's own entry first.
     */
    List<String> shown() {
        return Host.labels(Host.adapter(activity).apps);
    }

    List<String> selected() {
        List<String> labels = new ArrayList<>();
        // Reads the selection flags from the adapter's entries rather than from views, so the
        // result does not depend on which rows are currently bound.
        for (AppEntry entry : Host.adapter(activity).apps) if (entry.isSelected()) labels.add(entry.getLabel());
        return labels;
    }

    View row(int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);
        // RecyclerView creates view holders only during layout, so without this 480x800 measure
        // and layout pass findViewHolderForAdapterPosition would find nothing.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    void menu(int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        Host.settle();
    }

    void search(String query) {
        MenuItem search = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        // The search box is the item's action view, so the item must be expanded first;
        // submit=false only changes the query text, as typing does.
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery(query, false);
        Host.settle();
    }

    /**
     * Option indexes used by the tests: 0 sends the selected APKs, 1 sends store links and 2 backs
     * them up.
     */
    void share(int option) {
        activity.findViewById(R.id.shareButt).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
        Host.settle();
    }

    /**
     * Item indexes used by the tests: 0 share APK, 1 share link, 2 backup, 3 launch, 4 uninstall,
     * 5 app details settings, 6 store page.
     */
    void rowMenu(int position, int item) {
        row(position).performClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(null, item, item);
        Host.settle();
    }

    /**
     * getNextStartedActivity removes the intent from the queue it returns, so each call yields the
     * next started intent, or null when none is left.
     */
    Intent started() {
        return shadowOf(Host.app()).getNextStartedActivity();
    }

    void setBackupDir(File folder) {
        folder.mkdirs();
        // commit writes synchronously, so the folder is already stored when the following share or
        // backup action reads it.
        android.preference.PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("backupdir", folder.getPath()).commit();
    }

    @Test
    public void searchFiltersByLabelIgnoringCase() {
        // "MA" matches Mail and Maps but not Notes or the app's own label, showing that case is
        // ignored.
        search("MA");
        assertEquals(Arrays.asList("Mail", "Maps"), shown());
        search("");
        // Core stays hidden here because system apps are not shown by default.
        assertEquals(Arrays.asList("Cyrevia", "Mail", "Maps", "Notes"), shown());
    }

    @Test
    public void optionsMenuSelectsShownRefreshesAndOpensSettings() throws Exception {
        search("ma");
        // Select all is applied while the filter shows only Mail and Maps; after the search is
        // cleared, only those two are selected, so the action marks shown entries only.
        menu(R.id.action_select);
        search("");
        assertEquals(Arrays.asList("Mail", "Maps"), selected());
        menu(R.id.action_deselect);
        assertEquals(Arrays.asList(), selected());

        // Installed after start, so it can only appear once Refresh rescans the packages.
        Host.install("com.example.later", "Later", 50, 0);
        menu(R.id.action_refresh);
        assertTrue(shown().contains("Later"));

        menu(R.id.action_settings);
        assertEquals(MyPreferences.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void settingsReloadResortAndRelayOutOnReturn() {
        // Changes made in the settings activity land in the default shared preferences, and the
        // home screen picks them up when it resumes.
        MyPreferences settings = Robolectric.buildActivity(MyPreferences.class).setup().get();
        ListPreference sortOrder = (ListPreference) settings.findPreference("sortorder");
        assertEquals(6, sortOrder.getEntryValues().length);
        sortOrder.setValue("z to a");
        ((CheckBoxPreference) settings.findPreference("showsysapps")).setChecked(true);
        ((ListPreference) settings.findPreference("viewtype")).setValue("grid");

        // Pausing and resuming mimics returning from settings; settle lets the reload finish
        // before the list is read.
        controller.pause().resume();
        Host.settle();
        // With "z to a" the labels come in reverse order, and Core now appears because showsysapps
        // is checked.
        assertEquals(Arrays.asList("Notes", "Maps", "Mail", "Cyrevia", "Core"), shown());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);
        assertEquals(4, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        // In the grid layout, tapping an item selects it, whereas in the list layout (rowMenu) a
        // tap opens the action dialog; row 1 is Maps in the reversed order.
        row(1).performClick();
        assertEquals(Arrays.asList("Maps"), selected());
    }

    @Test
    public void shareButtonSendsLinksApksAndBacksUpTheSelection() throws Exception {
        // With nothing selected, the share button shows a dialog titled not_selected instead of
        // the options.
        activity.findViewById(R.id.shareButt).performClick();
        assertEquals(activity.getString(R.string.not_selected), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // Rows 1 and 2 are Mail and Maps, because the app's own entry sorts to position 0.
        row(1).findViewById(R.id.approwCbox).performClick();
        row(2).findViewById(R.id.approwCbox).performClick();
        share(0);
        // The started intent is a chooser; the actual send intent is carried in EXTRA_INTENT.
        Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        // Each stream URI must point at a file that really exists, not just name the package.
        for (Uri uri : uris) assertTrue(new File(uri.getPath()).exists());

        share(1);
        String links = started().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        // Each link is the label, a colon, a newline and a space, followed by the store URL.
        assertTrue(links.contains("Mail: \n https://play.google.com/store/apps/details?id=com.example.mail"));
        assertTrue(links.contains("details?id=com.example.maps"));

        // No backup folder is set yet, so the backup asks first, and its positive button opens
        // FilePickActivity to choose one.
        share(2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertEquals(FilePickActivity.class.getName(), started().getComponent().getClassName());

        final File backups = new File(activity.getFilesDir(), "backups");
        setBackupDir(backups);
        share(2);
        // Backup writes on the app's own threads, so the test polls; bulk backups are named label,
        // space, "v" and the version name.
        Host.waitFor(() -> new File(backups, "Maps v1.200.apk").exists());
        assertTrue(new File(backups, "Mail v1.100.apk").exists());
    }

    @Test
    public void rowMenuItemsDoTheirActions() throws Exception {
        // Gives Mail a launcher activity so that the launch action has a component to resolve.
        ComponentName main = new ComponentName("com.example.mail", "com.example.mail.Main");
        shadowOf(Host.app().getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(Host.app().getPackageManager()).addIntentFilterForActivity(main, launcher);

        rowMenu(1, 0);
        Intent apk = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, apk.getAction());
        assertTrue(new File(apk.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getPath()).exists());

        rowMenu(1, 1);
        assertTrue(started().getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.example.mail"));

        final File backups = new File(activity.getFilesDir(), "backups");
        setBackupDir(backups);
        rowMenu(1, 2);
        // Single-app backups join the label and version with an underscore, unlike the bulk backup
        // above.
        Host.waitFor(() -> new File(backups, "Mail_v1.100.apk").exists());
        assertTrue(new File(backups, "Mail_v1.100.apk").exists());

        rowMenu(1, 3);
        assertEquals(main, started().getComponent());
        rowMenu(1, 5);
        Intent settings = started();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:com.example.mail", settings.getDataString());
        rowMenu(1, 6);
        assertEquals("market://details?id=com.example.mail", started().getDataString());

        // Uninstall runs last because it removes Mail from the list and shifts every later
        // position.
        rowMenu(1, 4);
        Intent delete = started();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:com.example.mail", delete.getDataString());
        // The row disappears right after the delete intent is started, without waiting for any
        // result.
        assertFalse(shown().contains("Mail"));
    }

    @Test
    public void rowActionsAfterARemovalReachTheTappedApp() {
        // The first call removes Mail at position 1; Maps then moves up to position 1, so the
        // second call must remove Maps, not a stale entry.
        rowMenu(1, 4);
        rowMenu(1, 4);
        assertEquals(Arrays.asList("Cyrevia", "Notes"), shown());
        // Row 1 is now Notes, so the checkbox must select Notes.
        row(1).findViewById(R.id.approwCbox).performClick();
        assertEquals(Arrays.asList("Notes"), selected());
    }

    @Test
    public void rowMenuWorksWhileIconsLoad() {
        // filterApps is called directly and not settled, so any work it queued is still pending
        // while the row menu is used.
        Host.home(activity).filterApps("");
        rowMenu(1, 4);
        assertEquals(Arrays.asList("Cyrevia", "Maps", "Notes"), shown());
        rowMenu(1, 4);
        assertEquals(Arrays.asList("Cyrevia", "Notes"), shown());
    }
}
