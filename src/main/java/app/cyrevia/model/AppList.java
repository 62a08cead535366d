/*
 * Serializable wrapper around a list of AppEntry objects, saved to and loaded from files as one
 * object.
 */
package app.cyrevia.model;

import java.io.Serializable;
import java.util.ArrayList;

public class AppList implements Serializable{

    /**
     * Public, and InstallReceiver removes entries from it directly rather than through a method.
     */
    public ArrayList<AppEntry> entries = new ArrayList<AppEntry>();

    public void add(AppEntry e){
        entries.add(e);
    }

}
