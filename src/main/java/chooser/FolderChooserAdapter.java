/*
 * Adapter that gives a ListView rows built from two parallel lists, one of display labels and one
 * of paths. The row count comes from labels while getItem returns the path, so both lists must be
 * the same length. The lists are held by reference, so the owner's changes show once the list is
 * refreshed.
 */
package chooser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyneto.hide_photo_videos_lock.R;

import java.util.ArrayList;

/**
 * Rows of a folder chooser: a label over its path. Row positions match the two lists' indexes.
 */
public class FolderChooserAdapter extends BaseAdapter {

    ArrayList<String> labels;
    ArrayList<String> paths;
    LayoutInflater inflater;

    public FolderChooserAdapter(ArrayList<String> labels, ArrayList<String> paths, Context context) {
        this.labels = labels;
        this.paths = paths;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // Only labels is counted; if paths is shorter, getView goes out of range on the extra
        // rows.
        return labels.size();
    }

    @Override
    public Object getItem(int position) {
        return paths.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused, and only their two texts are replaced.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.raw_folder_chooser, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.tv_label)).setText(labels.get(position));
        ((TextView) convertView.findViewById(R.id.tv_path)).setText(paths.get(position));
        return convertView;
    }
}
