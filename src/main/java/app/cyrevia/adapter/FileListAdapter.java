/*
 * ArrayAdapter showing one row per name, with a folder icon when the type at the same index is
 * "folder" and a file icon otherwise; types must have at least as many entries as names.
 */
package app.cyrevia.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.cyrevia.R;

import java.util.ArrayList;

public class FileListAdapter extends ArrayAdapter<String> {
    Activity activity;
    ArrayList<String> names;
    ArrayList<String> types;

    public FileListAdapter(Activity activity, ArrayList<String> names, ArrayList<String> types) {
        super(activity, R.layout.filerow, names);
        this.activity = activity;
        this.names = names;
        this.types = types;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A new row is inflated on every call; the recycled view passed in is not reused.
        View row = activity.getLayoutInflater().inflate(R.layout.filerow, parent, false);
        ImageView img = (ImageView) row.findViewById(R.id.arimg);
        TextView txt = (TextView) row.findViewById(R.id.arname);
        if (types.get(position).equals("folder"))
            img.setImageResource(R.drawable.folder);
        else
            img.setImageResource(R.drawable.file);

        txt.setText(names.get(position));

        return (row);
    }
}
