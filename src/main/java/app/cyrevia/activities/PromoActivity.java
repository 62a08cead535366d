/*
 * Shows a rate prompt and records the user's answer. onCreate makes the rate layout visible and
 * wires the checkbox. The Rate button and the checkbox both store the "rated" preference through
 * saveRated, and an analytics event marks each choice. The activity closes itself on its second
 * resume, such as after returning from the store, while "not now" and Back close the whole task
 * with finishAffinity.
 */
package app.cyrevia.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import app.cyrevia.AnalyticsApplication;
import app.cyrevia.R;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class PromoActivity extends Activity {

    final String TAG=getClass().getSimpleName();
    /**
     * Becomes true after the first onResume, so any later resume finishes the activity.
     */
    boolean resumed=false;
    SharedPreferences prefs;

    //show rate dialog
    void showRateLayout(){
        findViewById(R.id.rateLayout).setVisibility(View.VISIBLE);
    }
    //rate button click
    public void Rate(View v){
        trackEvent("Clicked","Promo","Rate");
        // The flag is saved before the store is launched, so it is kept even when no store app can
        // open the market link.
        saveRated(true);
        try {
            // The market: scheme targets a store app; if none is installed, startActivity throws
            // and a short toast is shown instead.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
            startActivity(intent);
        }catch(Exception e){
            e.printStackTrace();
            Toast.makeText(this,R.string.store_na,Toast.LENGTH_SHORT).show();
        }
    }
    public void RateNotNow(View v){
        trackEvent("Clicked","Promo","NotNow");
        // finishAffinity also closes the activities below this one that share its affinity, not
        // just this screen.
        ActivityCompat.finishAffinity(this);
    }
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
    void saveRated(boolean val) {
        // prefs must already have been set by onCreate; commit writes synchronously.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("rated", val);
        editor.commit();
    }

    //track screen view
    void trackScreen(){
        Tracker mTracker = ((AnalyticsApplication)getApplication()).getTracker();
        mTracker.setScreenName("PromoActivity");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

    }

    @Override
    public void onBackPressed() {
        ActivityCompat.finishAffinity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promo);

        prefs= PreferenceManager.getDefaultSharedPreferences(this);

        trackScreen();
        showRateLayout();
        CheckBox dontshowCheck=(CheckBox)findViewById(R.id.checkbox);
        dontshowCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d("Checkbox",""+isChecked);
                trackEvent("Clicked","Promo","NeverRate");
                // Any change of the box, checking or unchecking, stores rated as true.
                saveRated(true);

            }
        });
    }
    @Override
    public void onResume(){
        // finish() is requested before super.onResume, which is still called as the lifecycle
        // requires.
        if(resumed) {
            finish();
        }
        super.onResume();
        resumed=true;

    }

}
