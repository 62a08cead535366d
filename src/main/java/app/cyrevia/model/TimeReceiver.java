/*
 * On any broadcast it receives, clears the folder whose path is stored under the "sentFolder"
 * preference. The deletion runs on a new background thread, so file work stays off the receiver's
 * thread; nothing is done while the preference is unset.
 */
package app.cyrevia.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;

public class TimeReceiver extends BroadcastReceiver {

    private final String tag=this.getClass().getSimpleName();
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(tag, "TimeReceiver onReceive()");
        SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(context);
        // The null default marks the preference as unset, which skips all deletion.
        String folderPath=preferences.getString("sentFolder",null);

        if(folderPath!=null){
            final File folder=new File(folderPath);
            Log.i(tag, "sentFolder="+folder.getPath());

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try{
                        // Only the folder's direct children are deleted, then the folder itself;
                        // listFiles returns null if the folder no longer exists, and the resulting
                        // exception is caught and logged.
                        File[] files=folder.listFiles();
                        if(files.length>0) {
                            for (File f : files) {
                                f.delete();
                            }
                        }
                        folder.delete();
                        Log.i(tag, "sentFolder deleted");
                    }catch (Exception e){
                        Log.d(tag,"Exception="+e.getMessage());
                    }
                }
            }).start();

        }
        else Log.i(tag, "sentFolder= null");

        Log.i(tag, "TimeReceiver onReceive() END");
    }
}
