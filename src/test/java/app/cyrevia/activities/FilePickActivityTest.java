/*
 * Tests FilePickActivity against a small tree in external storage: the folders Backups and
 * Music/Rock and the file notes.txt. start grants the storage permission before building the
 * activity. The helpers read entryNames, tap a row by its name and press a button by its text.
 * Started without extras, the picker saves the chosen folder to the backupdir preference. Started
 * with title, location and showfiles extras, it returns the chosen path in a result intent. The
 * tests also cover permission handling, ordering, bad paths and the root folder.
 */
package app.cyrevia.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import app.cyrevia.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FilePickActivityTest {

    File root;

    @Before
    public void folders() throws Exception {
        root = Environment.getExternalStorageDirectory();
        new File(root, "Music/Rock").mkdirs();
        new File(root, "Backups").mkdirs();
        new File(root, "notes.txt").createNewFile();
    }

    FilePickActivity start(Intent intent) {
        shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(FilePickActivity.class, intent).setup().get();
    }

    String listed(FilePickActivity picker) {
        return picker.entryNames.toString();
    }

    void tap(FilePickActivity picker, String name) {
        ListView list = (ListView) picker.findViewById(app.cyrevia.R.id.listView1);
        // The position comes from entryNames, so the tap relies on the list rows being in
        // entryNames order; a missing name gives -1.
        int position = picker.entryNames.indexOf(name);
        // A row view is built through the adapter so the click reaches the list's item listener as
        // a real tap would.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    void button(FilePickActivity picker, int text) {
        // Host.click walks the window for a TextView with this exact text; the assert fails when
        // no such button is found.
        assertTrue(Host.click(picker.getWindow().getDecorView(), picker.getString(text)));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void picksTheBackupFolder() {
        FilePickActivity picker = start(new Intent());
        // Without extras only folders are listed, so notes.txt is left out.
        assertEquals("[Backups, Music]", listed(picker));
        tap(picker, "Music");
        assertEquals("[Rock]", listed(picker));
        button(picker, app.cyrevia.R.string.back);
        assertEquals("[Backups, Music]", listed(picker));

        button(picker, app.cyrevia.R.string.new_folder);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        ((EditText) dialog.getView()).setText("Apps");
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // The new folder appears in the current listing, sorted ahead of the others.
        assertEquals("[Apps, Backups, Music]", listed(picker));

        tap(picker, "Apps");
        button(picker, app.cyrevia.R.string.select);
        // With no extras, Select stores the current folder under backupdir and finishes instead of
        // returning a result.
        assertTrue(picker.isFinishing());
        String saved = PreferenceManager.getDefaultSharedPreferences(picker).getString("backupdir", null);
        assertEquals(new File(root, "Apps").getPath(), saved);

        FilePickActivity again = start(new Intent());
        // The next start opens in the saved folder, Apps, which is still empty.
        assertEquals("[]", listed(again));
        button(again, app.cyrevia.R.string.cancel);
        assertTrue(again.isFinishing());
    }

    @Test
    public void returnsTheChosenFolderOrFile() {
        // showfiles is passed as the string "false", not as a boolean extra.
        Intent intent = new Intent().putExtra("title", "Pick").putExtra("location", root.getPath()).putExtra("showfiles", "false");
        FilePickActivity picker = start(intent);
        tap(picker, "Music");
        button(picker, app.cyrevia.R.string.select);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(new File(root, "Music").getPath(), shadowOf(picker).getResultIntent().getStringExtra("data"));

        FilePickActivity files = start(intent.putExtra("showfiles", "true"));
        assertEquals("[Backups, Music, notes.txt]", listed(files));
        button(files, app.cyrevia.R.string.select);
        // In file mode, Select without a chosen file only shows a toast.
        assertEquals("You have to select a file", ShadowToast.getTextOfLatestToast());
        tap(files, "notes.txt");
        // Tapping a file returns its path at once and finishes the activity.
        assertEquals(new File(root, "notes.txt").getPath(), shadowOf(files).getResultIntent().getStringExtra("data"));
        assertTrue(files.isFinishing());
    }

    @Test
    public void asksForStorageAndListsOnceGranted() {
        FilePickActivity picker = Robolectric.buildActivity(FilePickActivity.class).setup().get();
        // Without the permission nothing is listed yet, and the request uses code 12.
        assertEquals(null, picker.entryNames);
        assertEquals(12, shadowOf(picker).getLastRequestedPermission().requestCode);
        picker.onRequestPermissionsResult(12, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("[Backups, Music]", listed(picker));
    }

    @Test
    public void listsFoldersFirstEachSortedAndKeepsStateOnBadPaths() throws Exception {
        new File(root, "b.txt").createNewFile();
        new File(root, "alpha").mkdir();
        FilePickActivity picker = start(new Intent().putExtra("title", "Pick").putExtra("location", root.getPath()).putExtra("showfiles", "true"));
        // Folders come before files, and each group is sorted; capitalised names precede lowercase
        // ones, as plain String comparison orders them.
        String listing = "[Backups, Music, alpha, b.txt, notes.txt]";
        assertEquals(listing, listed(picker));

        // Listing a folder that does not exist leaves the previous entries untouched.
        picker.listDirectory(new File(root, "missing").getPath());
        assertEquals(listing, listed(picker));
        // A relative path has no parent to go back to, so Back leaves currentPath as it is.
        picker.currentPath = "relative";
        button(picker, app.cyrevia.R.string.back);
        assertEquals("relative", picker.currentPath);
    }

    @Test
    public void pathLabelAndListingMoveTogether() {
        Intent intent = new Intent().putExtra("title", "Pick").putExtra("location", root.getPath()).putExtra("showfiles", "false");
        FilePickActivity picker = start(intent);
        // Music is deleted after it was listed, so tapping it fails; the path label and the
        // selected path both stay at root.
        new File(root, "Music/Rock").delete();
        new File(root, "Music").delete();
        tap(picker, "Music");
        assertTrue(picker.locationView.getText().toString().endsWith(" : " + root.getPath()));
        button(picker, app.cyrevia.R.string.select);
        assertEquals(root.getPath(), shadowOf(picker).getResultIntent().getStringExtra("data"));

        // Back from /tmp reaches "/", whose listing must include tmp.
        FilePickActivity top = start(intent.putExtra("location", "/tmp"));
        button(top, app.cyrevia.R.string.back);
        assertEquals("/", top.currentPath);
        assertTrue(top.entryNames.contains("tmp"));
    }
}
