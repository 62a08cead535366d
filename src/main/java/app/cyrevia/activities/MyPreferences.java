/*
 * Shows a settings screen built from the mypreferences XML resource; PreferenceActivity stores the
 * chosen values in the default shared preferences.
 */
package app.cyrevia.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import app.cyrevia.R;

public class MyPreferences extends PreferenceActivity{
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.mypreferences);
    }
}
