/*
 * Binds a list of MediaItem videos to grid rows, each with a thumbnail, a formatted length and a
 * toggle. The toggle flips the item's own selected flag, so selection lives in the items and
 * survives view recycling. selectedCount is a running total kept beside them, and every change to
 * it goes through setSelectedCount, which notifies the listener.
 */
package test.multiVideo;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bumptech.glide.Glide;
import com.cyneto.hide_photo_videos_lock.R;

import java.util.ArrayList;

import test.multiImage.MediaItem;
import test.multiImage.MediaUtils;

/**
 * Adapter for the video grid: a thumbnail, the length and a check box per video. Every change of
 * the selection reports the selected count to the SelectionListener.
 */
public class VideoGridAdapter extends BaseAdapter {

	/**
	 * A separate callback from selection.SelectionListener, with its own method name.
	 */
	public interface SelectionListener {
		void onSelectionCountChanged(int selectedCount);
	}

	ArrayList<MediaItem> items;
	Context context;
	LayoutInflater inflater;
	SelectionListener listener;
	/**
	 * Moved by plus or minus one per tap and reset by selectAll or deselectAll. Within this class
	 * it is never recounted from the items.
	 */
	int selectedCount;
	/**
	 * One retriever is shared by every row's duration lookup.
	 */
	MediaMetadataRetriever retriever = new MediaMetadataRetriever();

	public VideoGridAdapter(Context context, ArrayList<MediaItem> items, SelectionListener listener) {
		this.context = context;
		this.items = items;
		this.listener = listener;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.raw_item_video, null);
			// The listener is attached only when a row is inflated. Recycled rows keep it and
			// learn their current position from the tag set below.
			convertView.findViewById(R.id.toggleButton1).setOnClickListener(new ItemClickListener());
		}
		ToggleButton checkBox = (ToggleButton) convertView.findViewById(R.id.toggleButton1);
		ImageView thumbnail = (ImageView) convertView.findViewById(R.id.imageButton1);
		TextView duration = (TextView) convertView.findViewById(R.id.tvDuration);

		MediaItem item = items.get(position);
		Glide.with(context).load(item.path).centerCrop().error(R.drawable.error_video)
				.placeholder(R.drawable.error_video).into(thumbnail);
		duration.setText(MediaUtils.formatDuration(item.path, retriever));
		checkBox.setTag(position);
		checkBox.setChecked(item.selected);
		return convertView;
	}

	/** Flips the clicked item and moves the count by one. */
	class ItemClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			MediaItem item = items.get((Integer) v.getTag());
			item.setSelected(!item.selected);
			// With 2 selected, checking a third item reports 3, and unchecking one then reports 2.
			setSelectedCount(item.selected ? selectedCount + 1 : selectedCount - 1);
		}
	}

	public void setSelectedCount(int count) {
		selectedCount = count;
		// The listener is called without a null check, so the constructor must be given one.
		listener.onSelectionCountChanged(selectedCount);
	}

	public void selectAll() {
		for (MediaItem item : items) {
			item.selected = true;
		}
		setSelectedCount(items.size());
		// Redraws the visible rows so their toggles pick up the new flags.
		notifyDataSetChanged();
	}

	public void deselectAll() {
		for (MediaItem item : items) {
			item.selected = false;
		}
		setSelectedCount(0);
		notifyDataSetChanged();
	}

	public ArrayList<String> getSelectedPaths() {
		ArrayList<String> list = new ArrayList<String>();
		for (MediaItem item : items) {
			if (item.isSelected())
				list.add(item.path);
		}
		return list;
	}
}
