/*
 * Lists the device's installed apps in a list or grid and lets the user launch, uninstall, open
 * settings, back up or share them, one at a time or as a selection. App metadata is scanned from
 * the PackageManager into three serialized cache files (system, internal, external) in the app's
 * files directory. ScanAppsTask writes those files, LoadAppsTask reads them back into appList
 * according to the system-app and sort preferences, and refreshList then binds a new adapter.
 * appList holds every loaded entry and filteredList holds what is shown; both contain the same
 * AppEntry objects, so selection flags set through a search result are seen by the send, link and
 * backup loops that walk appList. One shared progressDialog field is replaced by each long
 * operation and dismissed by whichever completion path runs.
 */
package app.cyrevia.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.cyrevia.AnalyticsApplication;
import app.cyrevia.R;
import app.cyrevia.activities.FilePickActivity;
import app.cyrevia.activities.MyPreferences;
import app.cyrevia.adapter.AppListAdapter;
import app.cyrevia.model.AppAction;
import app.cyrevia.model.AppEntry;
import app.cyrevia.model.AppList;
import app.cyrevia.model.TimeReceiver;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class HomeFragment extends Fragment implements AppListAdapter.AppActionListener{
    /**
     * Log tag taken from the runtime class name, used by the row-action debug log.
     */
    private final String tag = getClass().getSimpleName() ;

    Activity activity;

    TextView totalAppsText ;
    FloatingActionButton shareButton ;
    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    ArrayList<AppEntry> appList ;
    ArrayList<AppEntry> filteredList ;
    /**
     * Mirrors the "showsysapps" preference; onResume compares the stored preference against this
     * copy to decide whether the list must be read again.
     */
    boolean showSystemApps = false ;
    PackageManager packageManager ;
    /**
     * totalCount is the size of appList after the last read. selectedCount is only recomputed by
     * updateSelectionCount, so the header can show a stale selected count until the share button
     * is pressed.
     */
    int totalCount = 0 ;
    int selectedCount = 0 ;
    /**
     * Shared by every long operation: each one replaces this reference before it starts, and its
     * completion path dismisses whatever dialog the field points to at that moment.
     */
    ProgressDialog progressDialog ;

    private long lastClickTime = 0;
    RelativeLayout topView ;
    /**
     * Set false when readAppLists starts rebuilding appList and true once refreshList has bound
     * the new adapter.
     */
    boolean listReady = false ;
    boolean isFirstTime ;
    /**
     * Must be one of the six strings matched in readAppLists; any other value leaves the entries
     * in the order the cache files were read.
     */
    String sortOrder = "a to z" ;
    SharedPreferences prefs ;
    /**
     * "list" selects a vertical linear layout and any other value a four-column grid; the same
     * string is passed to every AppListAdapter so the rows match the layout.
     */
    String viewType = "list" ;
    /**
     * Folder that received copied APKs for sharing; when it is non-null, onDestroy saves its path
     * and schedules the TimeReceiver alarm.
     */
    File sentFolder = null;
    boolean isInitialResume = true ;
    InterstitialAd interstitialAd ;
    int gridSpan = 1 ;

    /**
     * Replaced with a new instance on every refreshList and filterApps call; selectAll and
     * deselectAll notify whichever instance is current.
     */
    AppListAdapter adapter ;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout; the views are looked up later through the activity in
        // onActivityCreated, so they must already be in the activity's hierarchy by then.
        View view = inflater.inflate(R.layout.home, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Cached host activity. Every later dialog, toast, preference read and file path goes
        // through it, so nothing below works before this assignment.
        activity = getActivity();

        initViews();
    }

    /**
     * Preferences are read before loadApps because readAppLists consults showSystemApps and
     * sortOrder, and refreshList uses viewType when the load finishes.
     */
    void initViews() {
        totalAppsText = (TextView)activity.findViewById(R.id.appsView);
        recyclerView = (RecyclerView) activity.findViewById(R.id.recyclerView);
        topView = (RelativeLayout)activity.findViewById(R.id.topView) ;
        shareButton = (FloatingActionButton)activity.findViewById(R.id.shareButt) ;
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showShareDialog() ;
            }
        });

        packageManager = activity.getPackageManager();

        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        showSystemApps = prefs.getBoolean("showsysapps", false);
        sortOrder = prefs.getString("sortorder", "a to z");
        viewType = prefs.getString("viewtype", "list");

        // Starts an asynchronous scan or cache read and returns at once, so the welcome dialog and
        // ad setup below run while the list is still loading.
        loadApps() ;

        isFirstTime = prefs.getBoolean("firstTime", true);

        // The flag is written as false before the dialog is shown, so the welcome dialog appears
        // on the first launch only, even if the user leaves without closing it.
        if(isFirstTime){
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("firstTime", false);
            editor.commit();

            showWelcomeDialog();
        }

        setupAds() ;
        // Gives the interstitial about 2.5 seconds to load before trying to show it once.
        runAfterDelay(2500);
    }

    /**
     * One-button information dialog; pressing Close also offers the interstitial ad if one has
     * loaded.
     */
    public void showAlert(int icon, String title, String summary){

        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setIcon(icon);
        alertDialog.setTitle(title);
        alertDialog.setMessage(summary);
        alertDialog.setButton(alertDialog.BUTTON_NEUTRAL, "Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                showAdIfReady();
            }});
        alertDialog.show();
    }

    /**
     * Tick interval equals the total length, so only onFinish matters: runAfterDelay(2500) fires
     * once after 2.5 s. The ad is shown only when the fragment is still visible, so leaving the
     * screen before the timer ends shows nothing.
     */
    void runAfterDelay(long millsecs){

        new CountDownTimer(millsecs, millsecs) {
            public void onTick(long millisUntilFinished) {}

            public void onFinish() {

                if(HomeFragment.this.isVisible()){
                    showAdIfReady() ;
                }
                cancel();
            }
        }.start();
    }

    /**
     * Backs up one app's APK into the folder stored under "backupdir". The default "na" means no
     * folder was chosen yet, and the Okay button of the dialog opens FilePickActivity to choose
     * one. An unwritable folder shows the same dialog with a different message. Otherwise the copy
     * runs on a plain worker thread behind a non-cancelable progress dialog.
     */
    public void backupApp(final AppEntry entry){
        final String backupDir = prefs.getString("backupdir", "na");
        File folder = new File(backupDir);

        if(backupDir.equals("na") || backupDir == null)
            showOkCancelDialog(R.drawable.alert, getResources().getString(R.string.select_backupdir), getResources().getString(R.string.select_backupdir_sum));

        else if(!folder.canWrite())
            showOkCancelDialog(R.drawable.alert, getResources().getString(R.string.select_backupdir), getResources().getString(R.string.backupdir_err));

        else {
            if (!folder.exists()) {
                folder.mkdirs();
            }
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(getResources().getString(R.string.taking_backup));
            progressDialog.setCancelable(false);
            progressDialog.show();

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                     try{
                         File source = new File(entry.getSourceDir());

                         final String label = entry.getLabel();
                         String version = entry.getVersionName() ;

                         // File name is label, underscore, version and ".apk"; for example label
                         // "Maps" and version "2.1" give Maps_2.1.apk. An existing file of that
                         // name is overwritten, because createNewFile leaves it in place and the
                         // output stream truncates it.
                         File destination = new File(backupDir + File.separator + label + "_"+ version + ".apk");
                         destination.createNewFile();

                         copyFile(source, destination);

                         // Toasts and ad display must run on the UI thread, so the worker posts
                         // them through runOnUiThread.
                         activity.runOnUiThread(new Runnable() {
                             @Override
                             public void run() {
                                 Toast.makeText(activity, label + " " + getResources().getString(R.string.backup_success), Toast.LENGTH_SHORT).show();
                                 showAdIfReady();
                             }
                         });

                         progressDialog.dismiss();
                     }
                     catch (Exception e){
                         progressDialog.dismiss();
                         activity.runOnUiThread(new Runnable() {
                             @Override
                             public void run() {
                                 Toast.makeText(activity, " Something Wrong ", Toast.LENGTH_SHORT).show();
                                 showAdIfReady();
                             }
                         });
                     }
                }
            });
            thread.start();
        }
    }

    /**
     * Called by AppListAdapter when a row action is chosen. The action is logged and tracked
     * before dispatch, and any action without a case below is ignored.
     */
    @Override
    public void onAppAction(AppAction action, AppEntry app) {
        Log.d(tag, "onRowClick " + action + " " + app.getLabel());
        trackEvent("Home", "Row touched", action.toString());

        switch (action){
            case LAUNCH:{
                launchApp(app.getPackageName());
                break ;
            }
            case UNINSTALL:{
                uninstallApp(app.getPackageName());
                break ;
            }
            case SETTINGS:{
                openAppSettings(app.getPackageName());
                break ;
            }
            case BACKUP:{
                backupApp(app);
                break ;
            }
            case SEND_LINK:{
                shareAppLink(app.getLabel(), app.getPackageName());
                break ;
            }
            case STORE:{
                openStore(app.getPackageName());
                break ;
            }
            case SEND_APK:{
                // Copying an APK can take time, so it runs in SendApkTask, which shows its own
                // progress dialog and opens the share chooser when the copy is done.
                new SendApkTask().execute(app) ;
                break ;
            }
        }
    }

    /**
     * Hands removal to the system uninstall screen, where the user confirms. The cached list is
     * not changed here; a menu refresh rescans and drops removed apps from the cache files.
     */
    private void uninstallApp(String packageName){
        try{
            Uri uri = Uri.parse("package:" + packageName);
            startActivity(new Intent(Intent.ACTION_DELETE, uri));
        }
        catch (Exception e){
            Toast.makeText(activity, "Can't Uninstall \n\n " + e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the system app-details settings screen for the package. On older platforms, and when
     * no activity handles the intent, the user sees the same "not supported" toast.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private void openAppSettings(String packageName){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            try{
                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse("package:" + packageName));
                startActivity(intent);
            }
            catch (Exception e){
                Toast.makeText(activity, "Not supported in your android version ", Toast.LENGTH_SHORT).show();
            }
        }
        else{
            Toast.makeText(activity, "Not supported in your android version ", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * getLaunchIntentForPackage returns null for packages with no launcher activity; the resulting
     * exception is swallowed, so tapping launch on such an app does nothing.
     */
    private void launchApp(String packageName){
        try{
            Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(launchIntent);
        }
        catch (Exception e){}
    }

    /**
     * Copies the whole source in one channel transfer starting at position 0 and sized by the
     * source length, then closes both channels. Failures end the copy, close both streams and go
     * to the caller, whose worker thread reports them on the UI thread.
     */
    public void copyFile(File src, File dst) throws IOException {
        try(FileInputStream inStream = new FileInputStream(src);
            FileOutputStream outStream = new FileOutputStream(dst)){
            FileChannel inChannel = inStream.getChannel();
            FileChannel outChannel = outStream.getChannel();
            outChannel.transferFrom(inChannel, 0, inChannel.size());
            inChannel.close();
            outChannel.close();
        }
    }

    /**
     * Rebuilds filteredList from appList on each call with a case-insensitive substring match on
     * the label. English locale rules keep case folding the same on every device; for example
     * "MAP" matches "Google Maps". An empty query matches every entry. The new adapter wraps the
     * same AppEntry objects, so existing selections survive filtering.
     */
    @SuppressLint("DefaultLocale")
    public void filterApps(String query){

        try{
            trackEvent("Home", "List", "Searched");

            filteredList = new ArrayList<AppEntry>();
            for (int i = 0; i < appList.size(); i++) {
                if (appList.get(i).getLabel().toLowerCase(Locale.ENGLISH).contains(query.toLowerCase(Locale.ENGLISH)))
                    filteredList.add(appList.get(i));
            }

            adapter = new AppListAdapter(activity, filteredList, packageManager, this, viewType);
            recyclerView.setAdapter(adapter);
        }
        catch (Exception ex){}
    }

    /**
     * Shares the app's label and its Play Store details link as plain text. No chooser is forced,
     * so the system decides how to pick the target app.
     */
    public void shareAppLink(final String label, String packageName){

        try{
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, label + ": \n https://play.google.com/store/apps/details?id="+packageName);
            intent.setType("text/plain");
            startActivity(intent);}
        catch (Exception e){}
    }

    /**
     * Passes category, action, label and a value of 1 through the tracker's builder chain. Any
     * exception is printed and ignored, including the one raised when getActivity() returns null
     * after the fragment has been detached.
     */
    public void trackEvent(String category, String action, String label){

        try{
            ((AnalyticsApplication)getActivity().getApplication()).getTracker().send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .setValue(1L)
                .build());
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Attaches the search listener to the search menu item. Typing and submitting both filter the
     * list, and returning false leaves the SearchView's default handling in place.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                public boolean onQueryTextChange(String newText) {
                    Log.d("query change", newText);
                    filterApps(newText) ;
                    return false;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    filterApps(query);
                    return false;
                }
            });
        }
    }

    /**
     * Resolves the user-visible label and falls back to the package name when the lookup throws or
     * the label is empty; for example a package "com.example.x" with an empty label is shown as
     * "com.example.x".
     */
    public String getAppLabel(String packageName){
        PackageManager packageManager = activity.getPackageManager();
        String applicationName;

        try {
            applicationName = packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)).toString();
        } catch (final Exception e) {
            applicationName = packageName;
        }

        if(applicationName.equals(""))
            applicationName = packageName ;

        return applicationName;
    }

    /**
     * Initialises the ads library with the app id resource, creates the interstitial and requests
     * its first ad. The listener's overridden callback requests a fresh ad, so a new one can be
     * loaded after the previous one is used. Any failure is printed, which can leave
     * interstitialAd null.
     */
    void setupAds(){

        try{
            MobileAds.initialize(getActivity(), getString(R.string.admob_id));

            interstitialAd = new InterstitialAd(getActivity());
            interstitialAd.setAdUnitId(getString(R.string.MAS_interstitial));
            interstitialAd.setAdListener(new AdListener(){
                @Override
                public void onAdClosed() {
                    loadAd();
                }
            });
            loadAd();

        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Okay opens FilePickActivity so the user can choose a backup folder; Cancel only closes the
     * dialog. The backup itself is not retried afterwards.
     */
    public void showOkCancelDialog(int icon, String title, String summary){
        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setIcon(icon);
        alertDialog.setTitle(title);
        alertDialog.setMessage(summary);
        alertDialog.setButton(alertDialog.BUTTON_POSITIVE, "Okay", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent(getActivity(), FilePickActivity.class);
                startActivity(i) ;
            }});

        alertDialog.setButton(alertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }});

        alertDialog.show();
    }

    /**
     * Shows the interstitial only when isLoaded() returns true. Any exception is printed,
     * including the one raised when setupAds failed before creating interstitialAd.
     */
    void showAdIfReady(){

        try{
            if(interstitialAd.isLoaded()){
                interstitialAd.show();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Opens the app's store listing through the market URI scheme.
     */
    public void openStore(String packageName){
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+packageName)));
    }

    /**
     * Counts selected entries across all of appList, not only the filtered view, so apps hidden by
     * a search still count. The header then shows "total | selected". Exceptions, for example
     * appList still null before the first load, leave the header unchanged.
     */
    public void updateSelectionCount(){
        try{
            int count = 0;
            for(int i=0; i<appList.size(); i++){
                if(appList.get(i).isSelected()){
                    count++ ;
                }
            }
            selectedCount = count ;
            totalAppsText.setText(getResources().getString(R.string.total_apps) + totalCount +"  |  "+getResources().getString(R.string.selected_apps) + selectedCount);
        }
        catch (Exception e){}
    }

    /**
     * Runs on the ScanAppsTask background thread. For each installed package it builds an
     * unselected AppEntry from the label, APK path, size and modification time, sorts it into the
     * system, internal or external group, and serializes each group to its own cache file.
     */
    public void scanInstalledApps(){

        List<PackageInfo> packList = packageManager.getInstalledPackages(PackageManager.GET_META_DATA);
        AppList systemAppList = new AppList();
        AppList internalAppList = new AppList();
        AppList externalAppList = new AppList();

        for(PackageInfo item : packList){

            String packageName = item.packageName;
            String label = getAppLabel(packageName);
            File source_path = new File(item.applicationInfo.sourceDir);
            String source_dir = source_path.toString() ;
            long size_bytes = source_path.length() ;
            String size_display = Formatter.formatFileSize(activity, source_path.length()) ;
            // The version is stored with a "v" prefix: versionName "2.1" gives "v2.1", and a null
            // versionName gives "vnull".
            String version = "v"+item.versionName ;
            // The APK file's modification time stands in for the last-update time used by the date
            // sort orders.
            long lastUpdate = source_path.lastModified();

            AppEntry app = new AppEntry(packageName, label, source_dir, size_display, version, false, lastUpdate, size_bytes);

            // Non-system apps go to the external group only when FLAG_EXTERNAL_STORAGE is set.
            if((item.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM){
                systemAppList.add(app);
            }
            else if((item.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == 0){
                internalAppList.add(app);
            }
            else{
                externalAppList.add(app);
            }
        }

        try{

            // system.apps is always written, even with no entries. Its existence is one of the
            // three conditions loadApps checks to skip a full scan.
            File systemFile = new File(activity.getFilesDir() + File.separator + "system.apps");
            FileOutputStream fos = new FileOutputStream(systemFile);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(systemAppList);

            oos.close();
            fos.close();

            // internal.apps is written only when there are user apps on internal storage. A device
            // without any therefore has no internal file, and loadApps rescans on every start.
            if(internalAppList.entries.size() > 0){

                File internalFile = new File(activity.getFilesDir() + File.separator + "internal.apps");
                FileOutputStream fos2 = new FileOutputStream(internalFile);
                ObjectOutputStream oos2 = new ObjectOutputStream(fos2);
                oos2.writeObject(internalAppList);

                oos2.close();
                fos2.close();
            }

            if(isExternalStorageMounted()){

                File externalFile = new File(activity.getFilesDir() + File.separator + "external.apps");
                // An empty file is created, or an old one emptied, even when no apps are on
                // external storage, so loadApps sees the cache as present. readAppLists skips this
                // file while its length is zero.
                new FileOutputStream(externalFile).close() ;

                if(externalAppList.entries.size() > 0){

                    FileOutputStream fos3 = new FileOutputStream(externalFile);
                    ObjectOutputStream oos3 = new ObjectOutputStream(fos3);
                    oos3.writeObject(externalAppList);

                    oos3.close();
                    fos3.close();
                }
            }
        }
        catch (Exception e){}
    }

    /**
     * Chooses between reading the cache and a full scan. All three cache files must exist, and the
     * external one counts as present whenever external storage is not mounted. For example, the
     * first launch finds no files and runs ScanAppsTask with the cache message; later launches
     * find all three and only run LoadAppsTask.
     */
    public void loadApps(){

        File sFile = new File(activity.getFilesDir() + File.separator + "system.apps");
        File iFile = new File(activity.getFilesDir() + File.separator + "internal.apps");
        File eFile = new File(activity.getFilesDir() + File.separator + "external.apps");

        boolean isSystemApps =false ;
        boolean isInternalApps = false;
        boolean isExternalApps = false ;

        if(sFile.exists())
            isSystemApps = true ;

        if(iFile.exists())
            isInternalApps = true ;

        if(!isExternalStorageMounted()){
            isExternalApps = true ;
        }
        else{
            if(eFile.exists()){
                isExternalApps = true ;
            }
        }

        if(isSystemApps && isInternalApps && isExternalApps){
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(getResources().getString(R.string.creating_list));
            progressDialog.setCancelable(false);
            progressDialog.show();
            new LoadAppsTask().execute() ;
        }
        else{
            progressDialog = new ProgressDialog(activity);
            progressDialog.setTitle(getResources().getString(R.string.creating_list));
            progressDialog.setMessage(getResources().getString(R.string.cache_msg));
            progressDialog.setCancelable(false);
            progressDialog.show();
            new ScanAppsTask().execute() ;
        }
    }

    /**
     * Runs on the LoadAppsTask background thread and rebuilds appList from the cache files. Each
     * file is read in its own try block, so a missing or corrupt file adds nothing while the
     * others still load. internal.apps is always read, system.apps only when system apps are
     * shown, and external.apps only when storage is mounted and the file is non-empty.
     */
    public void readAppLists(){

        listReady = false ;
        appList = new ArrayList<AppEntry>();

        /////////////// Reading saved items ...  ///////////////////

        try{
            ObjectInputStream ois = null;
            FileInputStream fis = null;

            try{
                File internalFile = new File(activity.getFilesDir() + File.separator + "internal.apps");
                fis = new FileInputStream(internalFile);
                ois = new ObjectInputStream(fis) ;
                AppList temp = (AppList) ois.readObject();
                ois.close();
                fis.close();

                appList.addAll(temp.entries);
            }
            catch (Exception e){}

            try{
                if(showSystemApps){
                    File systemFile = new File(activity.getFilesDir() + File.separator + "system.apps");
                    fis = new FileInputStream(systemFile);
                    ois = new ObjectInputStream(fis) ;
                    AppList temp = (AppList) ois.readObject();
                    ois.close();
                    fis.close();

                    appList.addAll(temp.entries);
                }
            }
            catch (Exception e){}

            try{
                if(isExternalStorageMounted()){
                    File externalFile = new File(activity.getFilesDir() + File.separator + "external.apps");

                    if(externalFile.exists() && externalFile.length() > 0){
                        fis = new FileInputStream(externalFile);
                        ois = new ObjectInputStream(fis) ;
                        AppList temp = (AppList) ois.readObject();
                        ois.close();
                        fis.close();

                        appList.addAll(temp.entries);
                    }
                }
            }
            catch (Exception e){}

            // Sorting uses the AppEntry comparators. Any sortOrder value without a case leaves the
            // entries in read order: internal, then system, then external.
            if(sortOrder.equals("a to z")){
                Collections.sort(appList, AppEntry.BY_NAME);
            }
            else if(sortOrder.equals("z to a")){
                Collections.sort(appList, AppEntry.BY_NAME_DESC);
            }
            else if(sortOrder.equals("small to large")){
                Collections.sort(appList, AppEntry.BY_SIZE);
            }
            else if(sortOrder.equals("large to small")){
                Collections.sort(appList, AppEntry.BY_SIZE_DESC);
            }
            else if(sortOrder.equals("new to old")){
                // On platform version 9 and lower the date sorts are skipped, and the list stays
                // in read order.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD){
                    Collections.sort(appList, AppEntry.BY_DATE_DESC);
                }
            }
            else if(sortOrder.equals("old to new")){
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD){
                    Collections.sort(appList, AppEntry.BY_DATE);
                }
            }

            // filteredList is replaced by a full copy, so any search text typed earlier no longer
            // applies until the user types again.
            filteredList = new ArrayList<AppEntry>();
            filteredList.addAll(appList) ;

            totalCount = appList.size();
        }
        catch (Exception e){}
    }

    /**
     * "list" gives a vertical LinearLayoutManager; every other viewType gives a four-column grid.
     * setHasFixedSize tells RecyclerView that adapter changes do not change its own size.
     */
    void updateLayoutManager(){

        if(viewType.equals("list")){
            layoutManager = new LinearLayoutManager(activity) ;
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        }
        else{
            layoutManager = new GridLayoutManager(getContext(), 4);
        }

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
    }

    /**
     * Runs on the UI thread after a load or a view-type change. The header uses totalCount and the
     * last computed selectedCount, which is not recounted here.
     */
    public void refreshList(){

        totalAppsText.setText(getResources().getString(R.string.total_apps) + totalCount +"  |  "+getResources().getString(R.string.selected_apps) + selectedCount);
        updateLayoutManager();

        adapter = new AppListAdapter(activity, filteredList, packageManager, this, viewType);
        recyclerView.setAdapter(adapter);

        listReady = true ;
    }

    /**
     * Marks only the entries in filteredList, so "select all" during a search selects just the
     * matches; appList sees them because it holds the same objects. Before the first load, the
     * null adapter throws and the exception is printed. A one-second ad timer follows.
     */
    public void selectAll(){

        try{
            for(int i=0; i < filteredList.size(); i++){
                AppEntry app = filteredList.get(i);
                app.setSelected(true);
            }

            adapter.notifyDataSetChanged();
            runAfterDelay(1000) ;
        }
        catch (Exception e){
            e.printStackTrace();
        }
        trackEvent("Home", "Menu", "Select All");
    }

    /**
     * Mirror of selectAll: clears the selection only on the entries currently shown.
     */
    public void deselectAll(){

        try{
            for(int i=0; i<filteredList.size(); i++){
                AppEntry app = filteredList.get(i);
                app.setSelected(false);
            }

            adapter.notifyDataSetChanged();
            runAfterDelay(1000) ;
        }
        catch (Exception e){
            e.printStackTrace();
        }

        trackEvent("Home", "Menu", "Deselect All");
    }

    /**
     * Forces a full rescan whatever the cache state. ScanAppsTask dismisses this dialog when the
     * scan ends and then starts the reload.
     */
    public void refresh(){

        trackEvent("Home", "Menu", "Refresh") ;
        progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle(getResources().getString(R.string.creating_cache));
        progressDialog.setMessage(getResources().getString(R.string.cache_msg));
        progressDialog.setCancelable(false);
        progressDialog.show();
        runAfterDelay(1000);
        new ScanAppsTask().execute() ;
    }

    /**
     * Recounts the selection first, because the header count may be stale. With nothing selected
     * the user gets an alert; otherwise the chooser's item positions 0, 1 and 2 map to send APKs,
     * send links and back up.
     */
    public void showShareDialog(){
        trackEvent("Home", "Share button", "Share Dialog");
        updateSelectionCount();

        if(selectedCount < 1){
            showAlert(R.drawable.alert, getResources().getString(R.string.not_selected), getResources().getString(R.string.select_one));
        }
        else{
            CharSequence[] options = new CharSequence[] {
                    getResources().getString(R.string.send_apps),
                    getResources().getString(R.string.send_links),
                    getResources().getString(R.string.take_backup)
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(getResources().getString(R.string.select_option));
            builder.setItems(options, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    switch (which){
                        case 0 : {
                            trackEvent("Home", "Share button", "Send APKs");
                            sendApks() ;
                            break ;
                        }
                        case 1 : {
                            trackEvent("Home", "Share button", "Send Links");
                            sendLinks() ;
                            break ;
                        }
                        case 2 : {
                            trackEvent("Home", "Share button", "Backup APKs");
                            backupApks() ;
                            break ;
                        }
                    }
                }
            });

            builder.create().show() ;
        }
    }

    /**
     * Scans on a background thread. On the UI thread it then starts LoadAppsTask to read the new
     * cache files back and dismisses the dialog that progressDialog currently holds.
     */
    class ScanAppsTask extends AsyncTask<Void, String, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            scanInstalledApps();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            onScanDone(result);
        }

        @Override
        protected void onProgressUpdate(String... text) {
            onProgressText(text);
        }

        protected void onProgressText(String[] text) {}

        protected void onScanDone(Void result) {

            new LoadAppsTask().execute() ;

            progressDialog.dismiss();
        }
    }

    class LoadAppsTask extends AsyncTask<Void, String, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            readAppLists();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            onAppsLoaded(result);
        }

        @Override
        protected void onProgressUpdate(String... text) {
            onProgressText(text);
        }

        protected void onProgressText(String[] text) {}

        /**
         * Binds the loaded list on the UI thread, then closes the loading dialog.
         */
        protected void onAppsLoaded(Void result) {

            refreshList();
            progressDialog.dismiss();
        }
    }

    /**
     * The dialog is shown before the task starts, and SendApksTask dismisses it when it has
     * finished copying.
     */
    public void sendApks(){

        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(getResources().getString(R.string.preparing));
        progressDialog.setCancelable(false);
        progressDialog.show();

        new SendApksTask().execute() ;
    }

    /**
     * Builds one text block per selected app in appList, made of the label, a line break, its Play
     * Store link and a blank line, and shares all of them through a chooser.
     */
    public void sendLinks(){

        try{
            String links = "" ;
            for(int i=0; i<appList.size(); i++){
                if(appList.get(i).isSelected()){
                    String name = appList.get(i).getLabel() ;
                    links +=  name + ": \n https://play.google.com/store/apps/details?id="+appList.get(i).getPackageName() + "\n\n" ;
                }
            }

            if(!links.equals("") || links != null){
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, links);
                intent.setType("text/plain");
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.chooser_text)));
            }
        }
        catch (Exception e){}
    }

    /**
     * Copies every selected APK into a "cache" folder under the path from getCacheDir() and then
     * shares them all in one send-multiple intent. uris collects the file URIs on the background
     * thread, and onPostExecute reads them on the UI thread.
     */
    class SendApksTask extends AsyncTask<Void, String, Void> {

        ArrayList<Uri> uris = new ArrayList<Uri>();
        File cacheDir = null ;

        @Override
        protected Void doInBackground(Void... params) {

            try{
                // Calls this fragment's own getCacheDir(), which returns a path string on shared
                // storage, not the Context cache directory.
                String path  = getCacheDir();
                cacheDir = new File(path + File.separator +"cache");
                if (!cacheDir.exists()) {
                    cacheDir.mkdirs();
                }

                for(int i=0; i<appList.size(); i++){

                    if(appList.get(i).isSelected()){
                        File source = new File(appList.get(i).getSourceDir());

                        String label = appList.get(i).getLabel();
                        String version = appList.get(i).getVersionName() ;

                        // Name is label, space, version and ".apk". Any older copy is deleted
                        // first, so repeated sends replace the file.
                        File destination = new File(cacheDir + File.separator + label + " "+ version + ".apk");
                        if(destination.exists())
                            destination.delete();

                        destination.createNewFile();

                        copyFile(source, destination);

                        uris.add(Uri.fromFile(destination));
                    }
                }
            }
            catch (final Exception e){

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, "Error: "+e.toString(), Toast.LENGTH_LONG).show();
                    }
                });
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            shareFiles(result);
        }

        @Override
        protected void onProgressUpdate(String... text) {
            onProgressText(text);
        }

        protected void onProgressText(String[] text) {}

        /**
         * The chooser is shown only when at least one file was copied. The wildcard MIME type lets
         * any receiving app accept the mix of files. Recording cacheDir in sentFolder makes
         * onDestroy schedule the TimeReceiver alarm.
         */
        protected void shareFiles(Void result) {

            progressDialog.dismiss();

            if(!uris.isEmpty()){
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                intent.setType("*/*");
                startActivity(Intent.createChooser(intent, getString(R.string.chooser_text)));

                sentFolder = cacheDir ;
            }
        }
    }

    /**
     * Copies a single APK and shares it. Unlike the other dialogs, this progress dialog can be
     * cancelled by the user, which only hides it; the copy still runs to the end.
     */
    class SendApkTask extends AsyncTask<AppEntry, String, Void> {

        File sharedFile ;
        File cacheDir ;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(getResources().getString(R.string.preparing));
            progressDialog.setCancelable(true);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(AppEntry... entry) {

            try{
                File source = new File(entry[0].getSourceDir());

                // The "cache" subfolder of the chosen backup folder is used when it is writable;
                // otherwise the path falls back to the fragment's getCacheDir().
                String backupDir = prefs.getString("backupdir", "");
                cacheDir = new File(backupDir + File.separator +"cache");

                if(!cacheDir.canWrite()){
                    String path  = getCacheDir();
                    cacheDir = new File(path + File.separator +"cache");
                }

                if(!cacheDir.exists())
                    cacheDir.mkdirs() ;

                String label = entry[0].getLabel();
                String version = entry[0].getVersionName() ;

                // Uses the label_version.apk pattern, the same as backupApp, so the file is
                // overwritten on each send of the same version.
                sharedFile = new File(cacheDir + File.separator + label + "_"+ version + ".apk");
                sharedFile.createNewFile();
                copyFile(source, sharedFile);
            }
            catch (final Exception e){
                sharedFile = null ;
                final String ex = e.toString() ;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, "Error: "+ex, Toast.LENGTH_LONG).show();
                    }
                });
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            shareFile(result);
        }

        @Override
        protected void onProgressUpdate(String... text) {
            onProgressText(text);
        }

        protected void onProgressText(String[] text) {}

        /**
         * Sends the single file with a generic application MIME type through a chooser and records
         * the folder for the cleanup alarm in onDestroy.
         */
        protected void shareFile(Void result) {

            progressDialog.dismiss();
            // doInBackground has reported a failed copy, and there is nothing to share.
            if(sharedFile == null) return;

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            Uri uri = Uri.fromFile(sharedFile);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setType("application/*");
            startActivity(Intent.createChooser(intent, getString(R.string.chooser_text)));
            sentFolder = cacheDir ;
        }
    }

    /**
     * Bulk counterpart of backupApp, with the same folder checks and FilePickActivity prompt. It
     * copies every selected app on a worker thread and shows a toast per app and a summary alert
     * at the end. Files are named with a space ("label version.apk") rather than backupApp's
     * underscore, so a single and a bulk backup of the same app create two files. An exception
     * stops the loop, leaving earlier copies in place.
     */
    public void backupApks(){

        final String backupDir = prefs.getString("backupdir", "na");
        File folder = new File(backupDir);

        if(backupDir.equals("na") || backupDir == null)
            showOkCancelDialog(R.drawable.alert, getResources().getString(R.string.select_backupdir), getResources().getString(R.string.select_backupdir_sum));

        else if(!folder.canWrite())
            showOkCancelDialog(R.drawable.alert, getResources().getString(R.string.select_backupdir), getResources().getString(R.string.backupdir_err));

        else {
            if (!folder.exists()) {
                folder.mkdirs();
            }
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(getResources().getString(R.string.taking_backup));
            progressDialog.setCancelable(false);
            progressDialog.show();

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {

                    try{
                        for(int i=0; i<appList.size(); i++){

                            if(appList.get(i).isSelected()){

                                File source = new File(appList.get(i).getSourceDir());

                                final String label = appList.get(i).getLabel();
                                String version = appList.get(i).getVersionName() ;

                                File destination = new File(backupDir + File.separator + label + " "+ version + ".apk");
                                destination.createNewFile();

                                copyFile(source, destination);

                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(activity, label + " " + getResources().getString(R.string.backup_success), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }

                        progressDialog.dismiss();

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showAlert(R.drawable.ic_launcher, getResources().getString(R.string.backup_success), getResources().getString(R.string.backup_success_def));
                            }
                        });
                    }
                    catch (Exception e){
                        progressDialog.dismiss();
                        final String err = e.toString();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, " Something Wrong \n"+err, Toast.LENGTH_LONG).show();
                                showAdIfReady();
                            }
                        });
                    }
                }
            });
            thread.start();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are never invoked for
        // this fragment.
        setHasOptionsMenu(true);
    }

    /**
     * Maps the menu ids to their actions; unhandled ids return false so the activity or other
     * fragments can handle them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.action_settings: {
                openSettings();
                return true;
            }
            case R.id.action_select: {
                selectAll();
                return true;
            }
            case R.id.action_deselect: {
                deselectAll();
                return true;
            }
            case R.id.action_refresh: {
                refresh();
                return true;
            }
        }

        return false;
    }

    /**
     * Builds a path from the entry at index 1 of the /storage listing plus Android/data/My Apps
     * Sender/cache; for example a listing of [emulated, sdcard1] gives
     * /storage/sdcard1/Android/data/My Apps Sender/cache, and a listing of one entry uses that
     * entry. Any exception, such as listFiles returning null, falls back to the app's internal
     * files directory.
     */
    public String getFallbackCacheDir(){
        String path = "";

        try{
            String root = File.separator+"storage";
            File folder = new File(root);
            File[] files = folder.listFiles();
            int sdPosition = 1;
            if(files.length<2){
                sdPosition = 0;
            }
            path = root+File.separator+files[sdPosition].getName()+File.separator+"Android"+File.separator+"data"+File.separator+"My Apps Sender"+File.separator+"cache" ;
        }
        catch (Exception e){
            path = activity.getFilesDir().toString() ;
        }

        return path ;
    }

    /**
     * Uses the primary external storage when it is mounted and the /storage-based fallback
     * otherwise. The returned string is a directory path that callers create with mkdirs.
     */
    public String getCacheDir() {

        String path = "" ;

        boolean isExternalStorageMounted = isExternalStorageMounted() ;

        if (isExternalStorageMounted) {
            path = Environment.getExternalStorageDirectory().getPath() + File.separator + "Android" + File.separator + "data" + File.separator + "My Apps Sender" + File.separator + "cache";
        }
        else if (!isExternalStorageMounted) {
            path = getFallbackCacheDir() ;
        }

        return path ;
    }

    /**
     * Only the fully mounted, writable state counts; a read-only mount is treated as not mounted.
     */
    public boolean isExternalStorageMounted() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return true;
        }
        return false;
    }

    /**
     * Shows the welcome layout without a title bar, at full width and content height. The window
     * attributes are copied first so that only width and height change. Back and outside touches
     * close it.
     */
    void showWelcomeDialog(){

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.welcome);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());

        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        dialog.show();
    }

    void openSettings(){

        trackEvent("Home", "Menu", "Settings");
        Intent i = new Intent(activity, MyPreferences.class);
        startActivity(i);
    }

    /**
     * Requests a new interstitial with a default request; exceptions, including a null
     * interstitialAd, are printed.
     */
    public void loadAd(){

        try{
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Re-reads preferences that the settings screen may have changed. A view-type change only
     * needs the list rebound, while a change to system-app visibility or sort order changes the
     * contents or order of appList and needs a full LoadAppsTask. On the first resume, the fields
     * already match the preferences read in initViews, so nothing reloads.
     */
    @Override
    public void onResume() {
        super.onResume();

        boolean showSysApps = prefs.getBoolean("showsysapps", false);
        String currentSortOrder = prefs.getString("sortorder", "a to z");
        String currentViewType = prefs.getString("viewtype", "list");

        if(!viewType.equals(currentViewType)){
            viewType = currentViewType ;
            refreshList();
        }

        if(showSysApps != showSystemApps || !sortOrder.equals(currentSortOrder)){
            showSystemApps = showSysApps;
            sortOrder = currentSortOrder;

            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(getResources().getString(R.string.creating_list));
            progressDialog.setCancelable(false);
            progressDialog.show();
            new LoadAppsTask().execute() ;
        }
        isInitialResume = false ;
    }

    /**
     * When something was shared, saves the folder path under "sentFolder" and sets a one-shot
     * wake-up alarm one hour ahead that broadcasts to TimeReceiver. The fixed request code and
     * FLAG_UPDATE_CURRENT reuse the same PendingIntent, so a later destroy replaces the pending
     * alarm instead of adding a second one. This runs before super.onDestroy while getContext() is
     * still available.
     */
    @Override
    public void onDestroy(){
        if(sentFolder != null){

            SharedPreferences p= PreferenceManager.getDefaultSharedPreferences(getContext());
            SharedPreferences.Editor edit=p.edit();
            edit.putString("sentFolder", sentFolder.getPath());
            edit.apply();

            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.HOUR, 1);
            long when = calendar.getTimeInMillis();

            Intent alarmIntent = new Intent(getContext(), TimeReceiver.class);

            AlarmManager alarmManager = (AlarmManager)getContext().getSystemService(Context.ALARM_SERVICE);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), 10, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.set(AlarmManager.RTC_WAKEUP, when ,pendingIntent);
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
