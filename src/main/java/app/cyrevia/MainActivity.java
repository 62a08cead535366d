/*
 * Main screen: a toolbar whose home button opens a navigation drawer, a HomeFragment in the
 * container, and drawer items routed to analytics tracking, sharing, rating, settings, about or
 * feedback. Sharing either copies the installed APK into a cache folder and sends that file, or
 * sends a store link. onBackPressed combines adsEnabled from onCreate, exitPromoShown reset by
 * drawer selections, and a counter in default SharedPreferences to choose between leaving,
 * starting PromoActivity or revealing a large ad layout.
 */
package app.cyrevia;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import app.cyrevia.activities.MyPreferences;
import app.cyrevia.activities.PromoActivity;
import app.cyrevia.fragments.HomeFragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class MainActivity extends AppCompatActivity {
    private DrawerLayout drawerLayout;



    //navigation
    private void setupNavigationDrawer(NavigationView navigationView) {

        // Each selection first hides the large ad and clears exitPromoShown, so the next back
        // press runs the promo or ad logic again instead of leaving at once.
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                // Stays null for every item except navApps, so only that item swaps the fragment
                // below; the others start an activity or show a dialog.
                HomeFragment fragment = null;
                String title = getString(R.string.app_name);
                findViewById(R.id.bigAdLayout).setVisibility(View.INVISIBLE);
                exitPromoShown = false;

                switch (item.getItemId()) {
                  
                 case R.id.navApps:
                        fragment = new HomeFragment();
                        title = getString(R.string.nav_item_home);
                        trackEvent("Home", "Menu", "Apps");

                        break;
                    case R.id.navShare:
                        trackEvent("Home", "Menu", "Send this");
                        showShareDialog();
                        break;

                    case R.id.navRate:
                        trackEvent("Home", "Menu", "Rate us");
                        try
                        {
                            // The market scheme needs a store app; if no activity can handle it,
                            // startActivity throws, the exception is only printed, and the drawer
                            // still closes.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=app.cyrevia")));
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                        break;

                    case R.id.navSettings:
                        openSettings();
                        break;

                    case R.id.navAbout:
                        trackEvent("Home", "Menu", "About");
                        showAbout();
                        break;

                    case R.id.navFeedback:
                        sendFeedback();
                        break;
                     case R.id.navMore:
                        trackEvent("Home", "Menu", "More");
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/dev?id=1234567890123456789")));
                        break;
                }


                drawerLayout.closeDrawers();

                if (fragment != null) {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.container_body, fragment);
                    // The transaction goes on the back stack under the item title, so a later
                    // super.onBackPressed pops back to the previous fragment before the activity
                    // can finish.
                    transaction.addToBackStack(item.getTitle().toString());
                    transaction.commit();
                }


                // Returning false tells NavigationView not to show the tapped item as selected.
                return false;
            }
        });

    }
    /**
     * Copies src into dst in one channel transfer from position 0 for the source's full size;
     * opening dst with FileOutputStream truncates any existing content first.
     */
    public void copyFile(File src, File dst) throws IOException {

        // Both streams are closed however the copy ends, and errors go to the caller.
        try (FileInputStream inStream = new FileInputStream(src);
             FileOutputStream outStream = new FileOutputStream(dst)) {

            FileChannel inChannel = inStream.getChannel();
            FileChannel outChannel = outStream.getChannel();

            outChannel.transferFrom(inChannel, 0, inChannel.size());

            inChannel.close();
            outChannel.close();

        }

    }

    /**
     * Sends plain text made of the subject, a colon, a line break and the store details URL:
     * subject "Foo" and package "a.b" give "Foo: \n " followed by that URL ending in "id=a.b". Any
     * exception, such as no app accepting the intent, is swallowed.
     */
    public void shareLink(String subject, String packageName) {
        try {
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);

            share.putExtra(Intent.EXTRA_TEXT, subject + ": \n https://play.google.com/store/apps/details?id=" + packageName);
            share.setType("text/plain");
            startActivity(share);
        } catch (Exception e) {

        }
    }

    //singleton tracker class call
    public void trackEvent(String category, String action, String label) {
        // Marks the activity as started for automatic reporting, then sends one event hit with
        // value 1 through the application's shared tracker. The cast needs the process to run
        // AnalyticsApplication; any failure is printed, so tracking never stops the menu action
        // that called it.
        try {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            analytics.reportActivityStart(this);
            Tracker tracker = ((AnalyticsApplication) getApplication()).getTracker();
            tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).setValue(1L).build());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // after 6.0 we have to ask for permission at runtime
    boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    void initAds() {
    }

    // call this method to start ad
    void loadBigAd() {
        try {
            AdView mAdView = (AdView) findViewById(R.id.bigAdView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // checks whether device is connnected to the internet or not
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        boolean isAvailable = activeNetworkInfo != null && activeNetworkInfo.isConnected();

        return isAvailable;

    }

    //google analytics call
    void trackScreen() {
        Tracker tracker = ((AnalyticsApplication) getApplication()).getTracker();
        // The screen name stays set on the shared tracker, so later hits sent through it,
        // including trackEvent's events, also carry Home.
        tracker.setScreenName("Home");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    // the dialog showing share method buttons
    public void showShareDialog() {
        // The positive button copies and sends the APK file, the negative one sends only a store
        // link.
        final android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(this).create();
        dialog.setIcon(R.drawable.ic_launcher);

        dialog.setTitle(getString(R.string.share_this_app));
        dialog.setMessage(getString(R.string.share_to_friends));
        dialog.setButton(android.app.AlertDialog.BUTTON_POSITIVE, getString(R.string.share_app), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                shareApk();
            }
        });
        dialog.setButton(android.app.AlertDialog.BUTTON_NEGATIVE, getString(R.string.share_link), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                shareLink(getString(R.string.app_name), getPackageName());
            }
        });
        dialog.show();
    }

    public void shareApk() {
        try {
            // The APK is staged in the directory from getAppCacheDir, which is created here if it
            // does not exist yet.
            String path = getAppCacheDir();
            File myDir = new File(path);

            if (!myDir.exists())
                myDir.mkdirs();

            File sourceLocation = new File(getApplicationInfo().sourceDir);

            // The copy always has the same name, so each share overwrites the previous one;
            // createNewFile returns false when the file already exists, and copyFile truncates it
            // anyway.
            File targetLocation = new File(myDir + File.separator + "My Apps Sender" + ".apk");
            targetLocation.createNewFile();
            copyFile(sourceLocation, targetLocation);


            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(targetLocation));


            share.setType("application/*");

            startActivity(Intent.createChooser(share, "Send activity App to/using.."));
        } catch (Exception e) {
            // Any failure in creating the folder, copying or starting the chooser ends here and is
            // shown as a short toast with the exception text.
            Toast.makeText(MainActivity.this, "Error: " + e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    public boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public String getSdCardCacheDir() {
        String sdCardCacheDir;

        try {
            // listFiles on /storage gives null or an array. With two or more entries the second
            // entry's name is used; with exactly one the index is 1 and with none it is 0, both
            // out of bounds, and a null listing throws as well, so those cases fall back to the
            // internal files directory.
            File[] externalStorages = new File(File.separator + "storage").listFiles();
            String sdCardName = externalStorages[externalStorages.length < 1 ? 0 : 1].getName();
            sdCardCacheDir = new File(File.separator + "storage" + File.separator + sdCardName + File.separator + "Android" + File.separator + "data" + File.separator + "My Apps Sender" + File.separator + "cache").toString();

        } catch (Exception ex) {
            sdCardCacheDir = getFilesDir().toString();

        }

        return sdCardCacheDir;
    }


    public String getAppCacheDir() {
        String appCacheDir = "";

        boolean isSdCardPresent = isExternalStorageMounted();

        // When primary external storage is mounted the cache sits under its Android/data folder;
        // otherwise the path from getSdCardCacheDir is used. Both branches assign, so the empty
        // initial value is never returned.
        if (isSdCardPresent == true)
            appCacheDir = Environment.getExternalStorageDirectory().getPath() + File.separator + "Android" + File.separator + "data" + File.separator + "My Apps Sender" + File.separator + "cache";
        else
            if (isSdCardPresent == false)
                appCacheDir = getSdCardCacheDir();

        return appCacheDir;
    }


    //setup toolbar and NavigationDrawer
    void setupToolbar() {
        // The home-as-up button gets the menu icon; onOptionsItemSelected turns its
        // android.R.id.home click into opening the drawer.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();

        actionBar.setHomeAsUpIndicator(R.drawable.ic_menu);
        actionBar.setDisplayHomeAsUpEnabled(true);

    }

    /**
     * Set only in onCreate and read by onBackPressed; while false, back behaves normally.
     */
    boolean adsEnabled;
    @Override
    public void onBackPressed() {

        Log.d("back pressed", "");

        // Worked sequence with ads enabled and the app unrated: counter 1 shows the big ad, 2
        // starts PromoActivity, 3 shows the ad, 4 starts the promo, 5 to 7 show the ad, 8 the
        // promo. Once rated, only count 2 opens the promo. Each intercepted press consumes the
        // back action, and the flag set below lets the next press leave.
        if (exitPromoShown || !adsEnabled) {
            super.onBackPressed();
        }
        else
        {
            // The counter grows once per intercepted back press, not per launch, and persists
            // across sessions.
            int launchCount = incrementLaunchCount();
            Log.d("back pressed", "launchCount=" + launchCount);

            // on the second count and on every fourth one while the app is not rated
            if (launchCount == 2 || (launchCount % 4 == 0 && !isRated()))
                startActivity(new Intent(MainActivity.this, PromoActivity.class));
            else
            {
                findViewById(R.id.bigAdLayout).setVisibility(View.VISIBLE);

            }
        }
        // prevents the second click of back button from showing promo
        exitPromoShown = true;

}

    boolean exitPromoShown = false;
    /**
     * Assigned in onCreate; incrementLaunchCount and isRated read it, so they must not run before
     * onCreate.
     */
    SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setupToolbar();

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        setupNavigationDrawer((NavigationView) findViewById(R.id.navigation_view));

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        //first open
        HomeFragment fragment = new HomeFragment();
        // The first fragment is not put on the back stack, so backing out of it reaches the
        // activity's own back handling.
        getSupportFragmentManager().beginTransaction().replace(R.id.container_body, fragment).commit();

        boolean hasNet = isNetworkAvailable();
        // ads are switched off
        if (hasNet && false) {
            adsEnabled = true;
            initAds();
            loadBigAd();
            trackScreen();
        }
        else {
            adsEnabled = false;
            // With ads disabled the banner view is removed from layout entirely, not just hidden.
            findViewById(R.id.adView).setVisibility(View.GONE);
        }
        //  handle runtime permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!hasStoragePermission()) {
                Toast.makeText(this, R.string.allow_storage_permission, Toast.LENGTH_LONG).show();
                // The toast explains the request before the system dialog appears; 12 is the
                // request code the result callback will receive.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 12);
            }
        }





    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean status;
        switch (item.getItemId()) {

            case android.R.id.home:
                drawerLayout.openDrawer(GravityCompat.START);
                status = true;
                break;

            default:
                status = super.onOptionsItemSelected(item);
        }

        return status;
    }

    public void sendFeedback()
    {
        trackEvent("Clicked", "Promo", "Feedback");
        String title = getResources().getString(
                R.string.app_name) + " - " + getResources().getString(R.string.version);
        String chooserTitle = getString(R.string.send_email);


        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email; the
        // subject is the app name, a dash and the version string.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + "support@mail.example"));
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, "Hi!");
        startActivity(Intent.createChooser(intent, chooserTitle));
    }
    //display about dialog
    public void showAbout() {
        Dialog dialog = new Dialog(this);

        // Android requires window features to be requested before content is set, so this call
        // must stay ahead of setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.about);
        dialog.show();
    }


    void openSettings() {
        trackEvent("Home", "Menu", "Settings");
        startActivity(new Intent(this, MyPreferences.class));
    }

    int incrementLaunchCount()
    {
        // A missing key reads as 0, so the first call stores and returns 1; commit writes
        // synchronously, so the new count is saved before onBackPressed decides.
        int launchCount = preferences.getInt("launchCount", 0);
        launchCount++;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("launchCount", launchCount);
        editor.commit();
        return launchCount;
    }


    boolean isRated()
    {
        return preferences.getBoolean("rated", false);
    }
}
