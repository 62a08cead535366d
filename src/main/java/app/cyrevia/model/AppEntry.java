/*
 * Holds one installed app's details as a Serializable value, so whole AppList objects can be
 * written and read with object streams. Besides getters and a selection flag, it offers static
 * comparators that sort by label, raw size or modification time, each in both directions.
 */
package app.cyrevia.model;

import java.io.Serializable;
import java.util.Comparator;

public class AppEntry implements Serializable {


    /**
     * sizeText is formatted for display; fileSize holds the raw byte count and lastModified the
     * file's timestamp in milliseconds.
     */
    String packageName, label, sourceDir, versionName, sizeText;
    /**
     * selected is the only field with a setter; every other field is fixed at construction.
     */
    boolean selected;
    long lastModified,fileSize;

    public AppEntry (String appPackage, String appLabel, String appSource, String size, String version, boolean select, long timeMod, long fileSizeRaw){
        packageName = appPackage;
        label = appLabel;
        sourceDir = appSource;
        versionName = version;
        sizeText = size;
        selected = select;
        lastModified=timeMod;
        fileSize=fileSizeRaw;
    }

    public String getPackageName(){
        return packageName;
    }

    public void setSelected(boolean select){
        selected = select;
    }


    public String getLabel (){
        return label;
    }

    public String getSourceDir(){
        return sourceDir;
    }

    public String getVersionName(){
        return versionName;
    }

    public String getSizeText(){
        return sizeText;
    }

    public boolean isSelected(){
        return selected;
    }

    /**
     * Raw Comparator types: compare casts both arguments to AppEntry, so sorting a list that holds
     * anything else throws ClassCastException.
     */
    public static Comparator<AppEntry> BY_NAME= new Comparator(){

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareEntries((AppEntry) lhs, (AppEntry) rhs);
        }

        public int compareEntries(AppEntry a1,AppEntry a2) {
            // Ignores case, so "apple" sorts before "Banana".
            return a1.getLabel().compareToIgnoreCase(a2.getLabel());
        }

    };

    public static Comparator<AppEntry> BY_NAME_DESC= new Comparator(){

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareEntries((AppEntry) lhs, (AppEntry) rhs);
        }

        public int compareEntries(AppEntry a1,AppEntry a2) {
            // The arguments are swapped relative to BY_NAME, giving Z-to-A order.
            return a2.getLabel().compareToIgnoreCase(a1.getLabel());
        }

    };
    public static Comparator<AppEntry> BY_SIZE= new Comparator(){

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareEntries((AppEntry) lhs, (AppEntry) rhs);
        }

        // Compares the raw byte count, not the display text, so "900 KB" and "1.2 MB" are ordered
        // by their true sizes.
        public int compareEntries(AppEntry a1,AppEntry a2) {
            return (int)a1.fileSize-(int)a2.fileSize;
        }

    };

    public static Comparator<AppEntry> BY_SIZE_DESC= new Comparator(){

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareEntries((AppEntry) lhs, (AppEntry) rhs);
        }

        public int compareEntries(AppEntry a1,AppEntry a2) {
            return (int)a2.fileSize-(int)a1.fileSize;
        }

    };

    public static Comparator<AppEntry> BY_DATE_DESC= new Comparator(){

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareEntries((AppEntry) lhs, (AppEntry) rhs);
        }

        public int compareEntries(AppEntry a1,AppEntry a2) {
            long time1=a1.lastModified;
            long time2=a2.lastModified;
            // Newest first: an entry with lastModified 200 sorts before one with 100, and equal
            // times return 0.
            return time1>time2?-1:time1<time2?1:0;
        }

    };

    public static Comparator<AppEntry> BY_DATE= new Comparator(){

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareEntries((AppEntry) lhs, (AppEntry) rhs);
        }

        public int compareEntries(AppEntry a1,AppEntry a2) {
            long time1=a1.lastModified;
            long time2=a2.lastModified;
            // Oldest first, the mirror of BY_DATE_DESC.
            return time1<time2?-1:time1>time2?1:0;
        }

    };



}
