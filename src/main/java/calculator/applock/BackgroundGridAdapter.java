/*
 * Adapts a list of BackgroundItem to grid cells. Each cell loads its thumbnail with Glide from
 * path when the item is local and from remoteSource otherwise, and shows the download mark only on
 * remote items. The list is held by reference, so changing an item and notifying the adapter
 * redraws its cell.
 */
package calculator.applock;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.cyneto.hide_photo_videos_lock.R;

import java.util.ArrayList;

import background.BackgroundItem;

/**
 * Grid cells of BackGroundsActivity: the thumbnail of each background (bundled asset under
 * assetsDir, copied file, or remote URL) loaded through Glide, with a download mark on the remote
 * ones.
 */
public class BackgroundGridAdapter extends BaseAdapter {

	Context context;

	ArrayList<BackgroundItem> backgrounds;

	String assetsDir;

	public BackgroundGridAdapter(Context context, ArrayList<BackgroundItem> backgrounds, String assetsDir) {
		this.context = context;
		this.backgrounds = backgrounds;
		this.assetsDir = assetsDir;
	}

	@Override
	public int getCount() {
		return backgrounds.size();
	}

	@Override
	public Object getItem(int position) {
		return backgrounds.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.background_grid_item, parent, false);
		}
		BackgroundItem item = backgrounds.get(position);
		ImageView thumb = (ImageView) convertView.findViewById(R.id.ivBackground);
		// Assets are loaded as file:///android_asset/<assetsDir>/<name>, copied files by path,
		// remote ones from their URL.
		Object source = item.local ? item.path : item.remoteSource;
		// String.valueOf turns either source into the string Glide loads. Because Glide ties each
		// load to its ImageView, a recycled cell drops its earlier request.
		Glide.with(context).load(String.valueOf(source)).centerCrop().into(thumb);
		// Visibility is set both ways because the same cell is recycled between local and remote
		// items.
		convertView.findViewById(R.id.ivDownload).setVisibility(item.local ? View.GONE : View.VISIBLE);
		return convertView;
	}
}
