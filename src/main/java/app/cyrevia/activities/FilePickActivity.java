/*
 * Lets the user browse the device's storage and either return a chosen path to the caller or store
 * it as the backup folder. onCreate reads the caller's extras and gets storage permission on
 * Android 6 and above. It then calls listDirectory, which rebuilds the parallel entryNames and
 * entryTypes lists and hands them to showEntries. Taps go to openEntry, which either descends into
 * a folder or returns the tapped file; goBack climbs one level, and select returns or saves
 * currentPath. currentPath is the shared state that every navigation method reads, and that
 * listDirectory rewrites once a path is listed.
 */
package app.cyrevia.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.cyrevia.AnalyticsApplication;
import app.cyrevia.R;
import app.cyrevia.adapter.FileListAdapter;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class FilePickActivity extends AppCompatActivity {

    /**
     * Set only when onCreate finds no usable extras; select then saves currentPath to the
     * "backupdir" preference instead of returning it.
     */
    boolean isBackupDirMode;

    /**
     * Stays true unless the caller passes the extra "showfiles" with the exact value "true"; while
     * true, files are left out of the listing entirely.
     */
    boolean foldersOnly=true;

    String title;

    /**
     * entryTypes runs parallel to entryNames: the tag at index i ("folder" or "file") describes
     * the name at the same index, and openEntry relies on that.
     */
    ArrayList<String> entryTypes,fileNames,folderNames;

    ArrayList<String> entryNames;

    /**
     * Absolute path of the folder on screen; openEntry and goBack change it before each
     * re-listing, and select returns or saves it.
     */
    String currentPath;

    /**
     * The launching intent, reused as the result intent so the chosen path travels back in its
     * "data" extra.
     */
    Intent intent;

    TextView locationView;


    /**
     * position is a row index from the list view, valid because the adapter is built from the same
     * entryNames and entryTypes lists. Example: with currentPath "/sdcard" and a folder row
     * "Music", currentPath becomes "/sdcard/Music" and that folder is listed.
     */
    public void openEntry(int position){
        if(entryTypes.get(position).equals("file")){
            String selectedFile=currentPath+ File.separator+entryNames.get(position);
            // The file's full path goes back to the caller under "data", and the activity closes.
            intent.putExtra("data",selectedFile);
            setResult(RESULT_OK,intent);
                finish();
        }else{
            listDirectory(currentPath+ File.separator+entryNames.get(position));
        }
    }

    //list directory content

    public void listDirectory(String path){

        try {
            // listFiles returns null for a path that is missing or unreadable, so the loop below
            // throws and the catch leaves the previous listing on screen.
            File[] files =  new File(path).listFiles();
            folderNames=new ArrayList<String>();
            fileNames=new ArrayList<String>();

            for(int i=0; i<files.length; i++){
                if(files[i].isDirectory()){
                    folderNames.add(files[i].getName());
                }else{
                    fileNames.add(files[i].getName());
                }
            }

            // Natural String order is case-sensitive, so "Zeta" sorts before "alpha".
            Collections.sort(folderNames);

            // Folders always come first and files after them; each name gets a matching type tag
            // so index positions stay aligned.
            entryNames= new ArrayList<String>();
            entryNames.addAll(folderNames);
            entryTypes = new ArrayList<String>();
            for(int i=0; i<folderNames.size(); i++) if(folderNames.size()>0) entryTypes.add("folder");


            // Files are listed, sorted the same way, only when the caller asked for them.
            if(foldersOnly==false){
                Collections.sort(fileNames);
                entryNames.addAll(fileNames);
                for(int i=0; i<fileNames.size(); i++) entryTypes.add("file");
            }
            // The path becomes current only once it is listed, so path, label and rows agree.
            currentPath=path;
            locationView.setText(getResources().getString(R.string.location) + " : " + path);
            showEntries();

        } catch (Exception ex) {
        }

    }

    /**
     * Passes category, action, label and the value 1 through the HitBuilders chain and sends the
     * result with the application's tracker. Any failure, such as the application not being an
     * AnalyticsApplication, is printed and otherwise ignored, so analytics never interrupts the
     * picker.
     */
    public void trackEvent(String category , String action , String label){
        try {
            Tracker mTracker = ((AnalyticsApplication)getApplication()).getTracker();
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(label)
                    .setValue(1L)// Event value
                    .build());
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    //create a new folder
    public void createFolder(String name){
        try {
            // mkdirs also creates missing parent folders, so a name like "a/b" creates two levels;
            // its boolean result is not checked, and the list is refreshed either way.
            File f = new File(currentPath + File.separator+ name);
            f.mkdirs();
            listDirectory(currentPath);
            trackEvent("FilePicker","New Folder","Created");
            trackEvent("FilePicker","Buttons","New Folder");
         }catch (Exception e){
            Toast.makeText(this,"Error:"+e.toString(),Toast.LENGTH_LONG).show();
         }
    }

    //show dialog to create new folder
    public void newFolderDialog(View view) {
        // The dialog's text field supplies the folder name; Create passes it unchanged to
        // createFolder, and Cancel only dismisses.
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Enter Folder Name");
        alertDialog.setIcon(R.drawable.folder);
        final EditText input=new EditText(this);
        alertDialog.setView(input);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Create", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                createFolder(input.getText().toString());
            }
        });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alertDialog.show();

    }

    //cancel action
    public void cancel(View view){
        trackEvent("FilePicker","Buttons","Cancel");
        finish();
    }

    void setupAds(){
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 12 is the request code used in onCreate; listing starts only if the first requested
        // permission was granted, otherwise the screen stays empty.
        switch (requestCode) {
            case 12: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    listDirectory(currentPath);
                }
                return;
            }
        }
    }

    //get default backup dir from preferences, external storage if unset
    public String getDefaultBackupDir(){

        // Starts with the external storage root, so a failed preference read still yields a usable
        // path.
        String dir = Environment.getExternalStorageDirectory().toString();
        try {
            // "backupdir" is the key select writes in backup mode, so a previously chosen folder
            // is reopened.
            dir = PreferenceManager.getDefaultSharedPreferences(this).getString("backupdir",Environment.getExternalStorageDirectory().toString());
        }catch (Exception e){

        }


        return dir;
    }
    boolean hasStoragePermission(){
        // Checks WRITE_EXTERNAL_STORAGE only; onCreate calls this on Android 6 and above before
        // any listing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
           return false;
        }
    }
    void setupToolbar(){

        // Requires setContentView to have run, since the toolbar comes from the activity layout;
        // the last call passes the select_backupdir string.
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.select_backupdir));

        }

    //back button click
    public void goBack(View view){

        trackEvent("FilePicker","Buttons","GoBack");


        // Cuts the last path segment, so "/sdcard/Music/Rock" becomes "/sdcard/Music" and "/sdcard"
        // becomes "/"; a path with no '/' is left unchanged and nothing is re-listed.
        final int lastSlash=currentPath.lastIndexOf('/');
        if(lastSlash<0) return;

        listDirectory(currentPath.substring(0,Math.max(lastSlash,1)));
    }

//show file entries on the UI

    public void showEntries(){

        try {
            // A fresh adapter is built from the current lists on every listing, and the click
            // listener maps a row's position straight to openEntry.
            FileListAdapter adapter = new FileListAdapter(this, entryNames, entryTypes);
            final ListView fileList = (ListView) findViewById(R.id.listView1);

            fileList.setAdapter(adapter);

            fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    openEntry(position);
                }
            });


        }catch(Exception e){

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The layout must be set first, because setupToolbar and the findViewById calls below look
        // up views in it.
        setContentView(R.layout.activity_file_pick);
        setupToolbar();
        setupAds();
        trackEvent("FilePicker","onCreate","Start");

        try{
            // A missing extras bundle or a missing "showfiles" value throws here, and the catch
            // switches the activity to backup-folder mode.
            intent=getIntent();
            title=intent.getExtras().getString("title");
            currentPath =intent.getExtras().getString("location");
            if(intent.getExtras().getString("showfiles").equals("true")) foldersOnly=false;

        }catch(Exception e){
            //no usable arguments: this activity has been called to pick the backup dir

            isBackupDirMode=true;
            title="Select Backup Folder";
            currentPath=getDefaultBackupDir();
            trackEvent("FilePicker","onCreate","Error");
        }


        // Must be found before any listDirectory call, because listDirectory writes the current
        // path into it.
        locationView=(TextView)findViewById(R.id.locView);

        //check permission for Android 6 and above and ask for it.
        // Continue after getting permission

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Android 6 and above needs the permission at run time; without it, listing waits for
            // onRequestPermissionsResult with the same request code 12 used below.
            if (hasStoragePermission()) {
                listDirectory(currentPath);
            } else {
                Toast.makeText(this, R.string.allow_storage_permission, Toast.LENGTH_LONG).show();
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 12);
            }
        }else{
            listDirectory(currentPath);
        }
    }

    //select file or folder for sending

    public void select(View v){
        trackEvent("FilePicker","Selected","Success");
        trackEvent("FilePicker","Buttons","Selected");
        // In backup mode the current folder becomes the default that getDefaultBackupDir returns
        // next time.
        if(isBackupDirMode) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putString("backupdir", currentPath);
            editor.commit();
            finish();

        }

        // When files are shown the caller wants a file, so the folder itself can't be chosen; a
        // file is picked by tapping it, which goes through openEntry.
        if(foldersOnly==false){
            Toast.makeText(this,"You have to select a file",Toast.LENGTH_LONG).show();
        }else if(intent!=null) {

            intent.putExtra("data", currentPath);
            setResult(RESULT_OK,intent);
            finish();
        }
    }
}
