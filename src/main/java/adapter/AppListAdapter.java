/*
 * Backs a list of installed apps from a caller-supplied list of ApplicationInfo. Count and items
 * come straight from that list, and each row shows the app's icon and label, loaded through the
 * given PackageManager.
 */
package adapter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyneto.hide_photo_videos_lock.R;

import java.util.List;

/**
 * Rows of app icon and label for the face-down app picker; getItem returns the ApplicationInfo.
 */
public class AppListAdapter extends BaseAdapter {
    private final Context context;
    private final List<ApplicationInfo> apps;
    private final PackageManager packageManager;

    public AppListAdapter(Context context, List<ApplicationInfo> apps, PackageManager packageManager) {
        this.context = context;
        this.apps = apps;
        this.packageManager = packageManager;
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public Object getItem(int position) {
        return apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id because the list carries no other key.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled: a view is inflated only when none is passed in, and icon and label
        // are both set on every call so a reused row never keeps the previous app.
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.app_list_item, parent, false);
        ApplicationInfo app = apps.get(position);
        ((ImageView) convertView.findViewById(R.id.ivAppIcon)).setImageDrawable(app.loadIcon(packageManager));
        ((TextView) convertView.findViewById(R.id.tvAppName)).setText(app.loadLabel(packageManager));
        return convertView;
    }
}
