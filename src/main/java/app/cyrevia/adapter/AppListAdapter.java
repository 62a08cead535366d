/*
 * RecyclerView adapter that shows installed apps from its own copy of an AppEntry list, either as
 * list rows with a checkbox and a per-app action menu, or as grid cells that a tap selects by
 * changing their background. Selection is stored on the AppEntry objects, which stay shared with
 * the caller because only the list is copied. Menu choices go out through AppActionListener as
 * AppAction values. A background task started by the constructor loads every icon; until it
 * finishes and matches the list size, each bind fetches its icon from PackageManager on the main
 * thread.
 */
package app.cyrevia.adapter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.cyrevia.R;
import app.cyrevia.model.AppAction;
import app.cyrevia.model.AppEntry;

import java.util.ArrayList;

public class AppListAdapter extends RecyclerView.Adapter {
    Activity activity;
    /**
     * Holds the same AppEntry objects as the caller's list but in a separate list, so removals
     * here leave the caller's list unchanged.
     */
    public ArrayList<AppEntry> apps;
    PackageManager packageManager;
    AppActionListener listener;
    /**
     * The exact string "list" picks the list layout and behaviour; any other value means grid.
     */
    String viewType;
    /**
     * Points at the last holder bound; listeners use the holder parameter captured per bind
     * instead.
     */
    AppViewHolder holder;


    // icon helper fields
    ArrayList<Drawable> icons;
    /**
     * True only when icons holds one drawable per entry of apps, in the same order; every read of
     * icons checks it first.
     */
    boolean iconsLoaded = false;

    public AppListAdapter(Activity activity, ArrayList<AppEntry> apps, PackageManager packageManager, AppActionListener listener, String viewType) {
        this.activity = activity;
        this.apps = new ArrayList<>();
        this.apps.addAll(apps);
        this.packageManager = packageManager;
        this.listener = listener;
        this.viewType = viewType;

        // Created after apps is filled, because the task copies apps in its field initializer at
        // construction; execute then runs loadIcons off the main thread.
        new IconLoadTask().execute();
    }


    // the item menu on click action
    private void showAppMenu(final AppEntry entry, final int pos) {
        // The option order is what the switch indices 0 to 6 refer to, so reordering options means
        // reordering the cases.
        CharSequence options[] = new CharSequence[]
                {
                        activity.getResources().getString(R.string.send_apps),
                        activity.getResources().getString(R.string.send_links),
                        activity.getResources().getString(R.string.backup_app),
                        activity.getResources().getString(R.string.launch),
                        activity.getResources().getString(R.string.remove),
                        activity.getResources().getString(R.string.app_settings),
                        activity.getResources().getString(R.string.view_on_store)
                };

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(entry.getLabel());
        // icons is filled only by the background task; until then the menu shows no icon.
        if (iconsLoaded) builder.setIcon(icons.get(pos));
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        listener.onAppAction(AppAction.SEND_APK, entry);
                        break;
                    case 1:
                        listener.onAppAction(AppAction.SEND_LINK, entry);
                        break;
                    case 2:
                        listener.onAppAction(AppAction.BACKUP, entry);
                        break;
                    case 3:
                        listener.onAppAction(AppAction.LAUNCH, entry);
                        break;
                    case 4:
                        // The entry is removed locally right after the listener is told, without
                        // waiting for the uninstall result, and its icon too, so both lists keep
                        // the same indexes.
                        listener.onAppAction(AppAction.UNINSTALL, entry);
                        apps.remove(pos);
                        if (iconsLoaded) icons.remove(pos);
                        // Only the removed item is announced, so rows after it are not bound again;
                        // their listeners ask the holder for the new position.
                        notifyItemRemoved(pos);
                        break;
                    case 5:
                        listener.onAppAction(AppAction.SETTINGS, entry);
                        break;
                    case 6:
                        listener.onAppAction(AppAction.STORE, entry);
                        break;
                }
            }
        });
        builder.create().show();
    }

    /**
     * The viewType parameter from RecyclerView is ignored; the layout follows the adapter's
     * viewType string.
     */
    public AppViewHolder createAppViewHolder(ViewGroup parent, int viewType) {
        View view;

        if (this.viewType.equals("list")) { // List View
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.approw,
                    parent, false);
        } else {  // Grid View
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_grid_app, parent, false);
        }

        return new AppViewHolder(view);
    }

    public void bindViewHolder(final AppViewHolder holder, final int pos) {
        this.holder = holder;

        // Captured per bind, so the row click below acts on the entry shown at bind time, while
        // the checkbox looks up its entry by current position.
        final AppEntry entry = apps.get(pos);

        this.holder.nameView.setText(entry.getLabel());
        this.holder.versionView.setText(entry.getVersionName());
        this.holder.sizeView.setText(entry.getSizeText());

        // the list view needs checkboxes
        if (viewType.equals("list")) {
            // resetting the checked state
            this.holder.checkBox.setChecked(entry.isSelected());
            // Holders are reused and rows below a removal keep their old pos, so the click
            // listener asks the holder for its current position.

            // setup listener that syncs apps' SELECTION property
            this.holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // An OnClickListener fires only on user taps, so the setChecked call above
                    // does not write back into the entry.
                    CheckBox checkBox = (CheckBox) view;
                    int index = holder.getAdapterPosition();
                    apps.get(index).setSelected(checkBox.isChecked());
                }
            });
        } else { // the grid view needs row background color
            // changing the color for selected apps
            if (entry.isSelected())
                this.holder.rowLayout.setBackgroundColor(activity.getResources().getColor(R.color.colorPrimaryTrans));
            else
                this.holder.rowLayout.setBackgroundColor(activity.getResources().getColor(R.color.white));
        }

        // setup listener that handles user click on ROW
        this.holder.rowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // showing app menu on a list view
                if (viewType.equals("list"))
                    showAppMenu(entry, holder.getAdapterPosition());
                else // mark apps by background color on a gridview
                {
                    // The grid path toggles the flag and repaints the tapped row directly, without
                    // asking the adapter to rebind it.
                    if (!entry.isSelected()) {
                        entry.setSelected(true);
                        view.setBackgroundColor(activity.getResources().getColor(R.color.colorPrimaryTrans));
                    } else {
                        entry.setSelected(false);
                        view.setBackgroundColor(activity.getResources().getColor(R.color.white));
                    }
                }

            }
        });

        // until the background task has finished, the icon is loaded here directly
        if (!iconsLoaded) {
            try {

                // Synchronous lookup on the main thread; if the package is not found or its icon
                // cannot be read, the default icon is shown.
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(apps.get(pos).getPackageName(), PackageManager.GET_META_DATA);
                this.holder.iconView.setImageDrawable(packageManager.getApplicationIcon(applicationInfo));
            } catch (Exception e) {
                this.holder.iconView.setImageDrawable(activity.getResources().getDrawable(R.drawable.deficon));

            }

        } else {
            // pos matches icons because removals delete from both lists at the same index.
            this.holder.iconView.setImageDrawable(icons.get(pos));
        }
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((AppViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createAppViewHolder(viewGroup, i);
    }


    // APP icon and name view holder class
    public static class AppViewHolder extends RecyclerView.ViewHolder {
        /**
         * checkBox is used only on the list path of bindViewHolder.
         */
        protected RelativeLayout rowLayout;
        protected ImageView iconView;
        protected TextView nameView, versionView, sizeView;
        protected CheckBox checkBox;

        public AppViewHolder(View mainView) {
            super(mainView);


            rowLayout = (RelativeLayout) mainView.findViewById(R.id.rl_approw);
            iconView = (ImageView) mainView.findViewById(R.id.approwIcon);
            nameView = (TextView) mainView.findViewById(R.id.approwName);
            versionView = (TextView) mainView.findViewById(R.id.approwVersion);
            sizeView = (TextView) mainView.findViewById(R.id.approwSize);
            checkBox = (CheckBox) mainView.findViewById(R.id.approwCbox);
        }
    }

    /**
     * doInBackground runs loadIcons on a worker thread; onPostExecute then calls onIconsLoaded on
     * the main thread, where icons and iconsLoaded are written.
     */
    class IconLoadTask extends AsyncTask<Void, String, Void> {
        protected void onIconProgress(String... text) {

        }

        // Copied on the main thread, which may remove apps while the icons load.
        ArrayList<AppEntry> entries = new ArrayList<>(apps);
        /**
         * Filled on the worker thread and read in onPostExecute, which AsyncTask runs after the
         * background work completes.
         */
        ArrayList<Drawable> loaded;

        protected void onIconsLoaded(Void result) {
            // The icons are used only if no app was removed meanwhile, so they match apps by index.
            icons = loaded;
            // Example: ten entries snapshotted and one app removed meanwhile, so loaded has 10 and
            // apps 9; iconsLoaded stays false and binds keep fetching icons directly.
            iconsLoaded = loaded.size() == apps.size();
        }

        protected Void loadIcons(Void... params) {
            // loads the icons of all apps in the background
            loaded = new ArrayList<>(entries.size());

            // add at index i is an append, since the list holds exactly i items at that point; a
            // failed lookup still adds the default icon, keeping one drawable per entry.
            for (int i = 0; i < entries.size(); i++) {
                try {
                    ApplicationInfo applicationInfo = packageManager.getApplicationInfo(entries.get(i).getPackageName(), PackageManager.GET_META_DATA);
                    Drawable icon = packageManager.getApplicationIcon(applicationInfo);

                    loaded.add(i, icon);
                } catch (Exception e) {
                    Log.d("geticon", e.toString());

                    loaded.add(i, activity.getResources().getDrawable(R.drawable.deficon));
                }
            }

            return null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return loadIcons(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onIconsLoaded(result);
        }

        @Override
        protected void onProgressUpdate(String... text) {
            onIconProgress(text);
        }
    }

    /**
     * Implemented by the host to carry out each chosen action on the given entry; apart from
     * dropping the row on UNINSTALL, the adapter only reports the choice.
     */
    public interface AppActionListener {
        void onAppAction(final AppAction action, final AppEntry entry);
    }
}
