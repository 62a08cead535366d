/*
 * Keeps three serialized AppList files in the app's private files folder in step with package
 * installs and removals. onReceive stores the context, then routes PACKAGE_ADDED to addPackage and
 * PACKAGE_REMOVED to removePackage. Both read a whole list, change it and write it back.
 * addPackage picks system.apps, internal.apps or external.apps from the package flags, while
 * removePackage searches internal, external, then system until removeFromList reports a hit. Every
 * failure is swallowed, so a missing or unreadable list file leaves the lists unchanged.
 */
package app.cyrevia.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.format.Formatter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class InstallReceiver extends BroadcastReceiver {

    /**
     * Set at the start of each onReceive; every other method reads it, so none of them may run
     * before a broadcast arrives.
     */
    Context context;
    String lastPackage="";

    public void addPackage(String packageName){

        try {
            PackageManager pm = context.getPackageManager();
            // Both lookups throw for an unknown package, and the outer catch turns that into a
            // silent no-op.
            ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);

            String label = getAppLabel(packageName);
            String sourceDir= ai.sourceDir;
            File file = new File(sourceDir);
            // sizeText is the human-readable form for display, while fileSizeRaw keeps the raw byte
            // count that the size comparators use.
            String fileSize = Formatter.formatFileSize(context, file.length());
            String versionName= packageInfo.versionName;
            long fileSizeRaw=file.length();
            long lastModified=file.lastModified();

            AppEntry appEntry= new AppEntry(packageName, label, sourceDir, fileSize, versionName,false,lastModified,fileSizeRaw);

            // System apps are checked first, so a system app is filed as system even if the
            // external-storage flag is also set.
            if((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM)==ApplicationInfo.FLAG_SYSTEM){
                File systemApps = new File(context.getFilesDir()+ File.separator+"system.apps");
                // The existing list must be read before adding; if the file does not exist yet,
                // FileInputStream throws and the new entry is dropped.
                FileInputStream fis = new FileInputStream(systemApps);
                ObjectInputStream ois = new ObjectInputStream(fis);
                AppList list = (AppList)ois.readObject();
                ois.close();
                fis.close();

                list.add(appEntry);

                //save list back to file
                systemApps.createNewFile();
                FileOutputStream fos = new FileOutputStream(systemApps);
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeObject(list);
                oos.close();
                fos.close();
                }
            else if((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE)==0){
                File internalApps = new File(context.getFilesDir()+ File.separator+"internal.apps");
                FileInputStream fis = new FileInputStream(internalApps);
                ObjectInputStream ois = new ObjectInputStream(fis);
                AppList list = (AppList)ois.readObject();
                ois.close();
                fis.close();

                list.add(appEntry);

                //save list back to file
                internalApps.createNewFile();
                FileOutputStream fos = new FileOutputStream(internalApps);
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeObject(list);
                oos.close();
                fos.close();
            }else{
                File externalApps = new File(context.getFilesDir()+ File.separator+"external.apps");
                FileInputStream fis = new FileInputStream(externalApps);
                ObjectInputStream ois = new ObjectInputStream(fis);
                AppList list = (AppList)ois.readObject();
                ois.close();
                fis.close();

                list.add(appEntry);

                //save list back to file
                externalApps.createNewFile();
                FileOutputStream fos = new FileOutputStream(externalApps);
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeObject(list);
                oos.close();
                fos.close();
            }
        }catch(Exception e){
        }
    }

    /**
     * Writes the list back to appFile only when an entry matched, and returns whether one did.
     */
    public boolean removeFromList(String packageName, File appFile, AppList appList){
        try {
            for(AppEntry entry: appList.entries){
                if(entry.packageName.equals(packageName)){
                    // Returning right after the removal ends the for-each loop before it touches
                    // the modified list again; only the first matching entry is removed.
                    appList.entries.remove(entry);
                    //write list
                    FileOutputStream fos= new FileOutputStream(appFile);
                    ObjectOutputStream oStream = new ObjectOutputStream(fos);
                    oStream.writeObject(appList);
                    oStream.close();
                    fos.close();

                    return true;
                }
            }
        }catch(Exception e){
        }

        return false;
    }

    /**
     * Stops at the first list that held the package, so later files are neither read nor
     * rewritten.
     */
    public void removePackage(String packageName){

        try {
            boolean isRemoved=false;

            File internalApps = new File(context.getFilesDir()+ File.separator+"internal.apps");
            // A device with no user apps on internal storage has no internal file; the other
            // lists are still searched.
            AppList appList = new AppList();
            try {
                FileInputStream iStream = new FileInputStream(internalApps);
                ObjectInputStream oInput = new ObjectInputStream(iStream);
                appList = (AppList)oInput.readObject();
                oInput.close();
                iStream.close();
            } catch (Exception e) {
            }

            isRemoved = removeFromList(packageName, internalApps, appList);

            if(!isRemoved) {
                File externalApps = new File(context.getFilesDir() + File.separator + "external.apps");

                if(externalApps.exists() && externalApps.length()>0) {
                    FileInputStream iStream1 = new FileInputStream(externalApps);
                    ObjectInputStream oInput1 = new ObjectInputStream(iStream1);
                    appList = (AppList) oInput1.readObject();
                    oInput1.close();
                    iStream1.close();
                }

                isRemoved = removeFromList(packageName, externalApps, appList);
            }
            if(!isRemoved) {
                File sysApps = new File(context.getFilesDir() + File.separator + "system.apps");

                FileInputStream iStream2 = new FileInputStream(sysApps);
                ObjectInputStream oInput2 = new ObjectInputStream(iStream2);
                appList = (AppList) oInput2.readObject();
                oInput2.close();
                iStream2.close();


                isRemoved = removeFromList(packageName, sysApps, appList);
            }

        }catch(Exception e){
        }
    }

    /**
     * Falls back to the package name when the lookup throws or the label is empty, so callers
     * always get a name to show.
     */
    public String getAppLabel(String packageName){
        PackageManager packageManager=context.getPackageManager();
        String label=packageName;

        try{
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            label=packageManager.getApplicationLabel(applicationInfo).toString();
        }catch(Exception e){

        }
        if(!label.equals("")) return label; else return packageName;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Saved before dispatch because addPackage, removePackage and getAppLabel all use this
        // field.
        this.context=context;

        try {
            if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")) {
                // A package broadcast's data URI has the form "package:com.example.app", so the
                // scheme-specific part is the bare package name "com.example.app".
                String packageName = intent.getData().getEncodedSchemeSpecificPart();
                addPackage(packageName);
            } else if (intent.getAction().equals("android.intent.action.PACKAGE_REMOVED")) {
                String packageName = intent.getData().getEncodedSchemeSpecificPart();
                removePackage(packageName);
            }

        }catch(Exception e){
        }

    }






}
