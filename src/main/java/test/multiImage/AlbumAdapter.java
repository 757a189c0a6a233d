/*
 * Fills a list or grid with album or image tiles. Each row shows a shortened name, a square
 * thumbnail sized from the AdConfig screen dimensions, and a toggle tied to the item's selected
 * flag. Rows whose item is not an album are treated as MediaStore buckets: a query counts their
 * images and finds the newest one to use as the cover. Album rows load the item's own path. Toggle
 * changes write straight into the shared MediaItem list, which getSelectedPaths reads later.
 */
package test.multiImage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.cyneto.hide_photo_videos_lock.R;
import com.gallery.config.AdConfig;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class AlbumAdapter extends BaseAdapter{

	List<MediaItem> albums;
	Context context;
	boolean multiSelect;
	LayoutInflater inflater;
	/**
	 * Copied from AdConfig when the adapter is created; the constructor replaces a value below 1
	 * with a default.
	 */
	int screenWidth=AdConfig.screenWidth;
	int screenHeight=AdConfig.screenHeight;
	RelativeLayout.LayoutParams thumbParams;
	/**
	 * Holds only the views of the row bound most recently, because getView overwrites this field
	 * and thumbnail on every call.
	 */
	ToggleButton toggle;
	int checkboxVisibility = View.GONE;
	ImageView thumbnail;

	@SuppressWarnings("deprecation")
	public AlbumAdapter(Context context, List<MediaItem> data, boolean multiSelect) {
		this.albums = data;
		this.multiSelect = multiSelect;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
		this.context = context;

		// Falls back to 720x1280 when AdConfig has no size yet, so the thumbnail formulas below
		// never produce a zero side.
		screenWidth = (screenWidth < 1 ? 720 : screenWidth);
		screenHeight = (screenHeight < 1 ? 1280 : screenHeight);

		if ( (NewImageAlbumActivity.isTablet) || (NewImageAlbumActivity.isLandscape) )
		{
			// Tablet or landscape thumbnails scale from a 1280-px height: at 1920 px high the side
			// is 150*1920/1280 = 225 px.
			thumbParams = new RelativeLayout.LayoutParams(150* (screenHeight) / 1280, 150* (screenHeight) / 1280 );			    
		} 
		else {
			// Phones scale from a 720-px width. Both branches below 490 use 110, and wider screens
			// use 120, so 1080 wide gives 120*1080/720 = 180 px.
			if(screenWidth < 330){
				thumbParams  = new RelativeLayout.LayoutParams(110* (screenWidth) / 720, 110* (screenWidth) / 720 );
			}else if(screenWidth < 490){
				thumbParams  = new RelativeLayout.LayoutParams(110* (screenWidth) / 720, 110* (screenWidth) / 720 );
			}else{
				thumbParams  = new RelativeLayout.LayoutParams(120* (screenWidth) / 720, 120* (screenWidth) / 720 );
			}
		}

		// This one LayoutParams instance is shared by every thumbnail the adapter binds.
		thumbParams.setMargins(2,2, 2, 2);
	}

	@Override
	public int getCount() {
		return albums.size();
	}

	@Override
	public Object getItem(int position) {
		return albums.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}


	/**
	 * Written by countAlbumImages and read right after it in getView, so the count call must run
	 * before the cover load for the same row.
	 */
	String coverPath;


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView ==null){
			convertView = inflater.inflate(R.layout.raw_item_album, null);
		}

		final TextView text = (TextView) convertView.findViewById(R.id.textView1);
		final TextView subText = (TextView) convertView.findViewById(R.id.textView2);
		toggle = (ToggleButton) convertView.findViewById(R.id.toggleButton1);
		toggle.setVisibility(checkboxVisibility);
		// The listener finds its item through the toggle's tag, which is set near the end of this
		// method.
		toggle.setOnCheckedChangeListener(new CheckedChangeListener());
		String name = albums.get(position).name;
		// Names longer than 12 characters keep their first 12 plus "..", so "Camera Uploads"
		// becomes "Camera Uploa..".
		name = name.length() > 12 ? name.substring(0,12)+".." : name;
		text.setText(name);
		thumbnail = (ImageView) convertView.findViewById(R.id.imageButton1);
		thumbnail.setLayoutParams(thumbParams);
		thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
		if(!albums.get(position).isAlbum){
			text.setVisibility(View.VISIBLE);	            		
			// The count query also sets coverPath to the bucket's newest image, and Glide then
			// loads it with its disk cache off. A null coverPath shows the error drawable.
			subText.setText( countAlbumImages(albums.get(position).name)+" Image(s)");
			Glide.with(context).load(coverPath).centerCrop().error(R.drawable.error_image)
	                .diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(R.drawable.error_image).into(thumbnail);
		}
		else {
			// hasThumbnail chooses a cross-fade load with no error drawable; otherwise a failed
			// load falls back to the error image.
			if(albums.get(position).hasThumbnail){
				Glide.with(context).load(albums.get(position).path).centerCrop().placeholder(R.drawable.error_image).crossFade().into(thumbnail);
			}else {
				Glide.with(context).load(albums.get(position).path).centerCrop().error(R.drawable.error_image)	     
	                .placeholder(R.drawable.error_image).into(thumbnail);        		
			}

		}

		// The position tag lets CheckedChangeListener map the toggle back to its MediaItem.
		toggle.setTag(position);
		toggle.setChecked(albums.get(position).selected);

		return convertView;
	}

	/**
	 * Only rows bound after this call pick up the new visibility; rows already on screen change
	 * once the list rebinds them.
	 */
	public void setCheckboxVisibility(int visibility){
		this.checkboxVisibility = visibility;
	}

	class CheckedChangeListener implements  CompoundButton.OnCheckedChangeListener
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The tag must be the Integer position set in getView; the checked state is copied
			// onto that item.
			albums.get( (Integer) buttonView.getTag() ).setSelected(isChecked);
		}
	}

	/**
	 * Only the flags are reset, with no notifyDataSetChanged here, so visible toggles keep showing
	 * their old state until rebound.
	 */
	public void clearSelection() {
		for(MediaItem item : albums) {
			item.selected=false;
		}
	}

	/**
	 * Paths come out in list order, and the list is empty when nothing is selected.
	 */
	public ArrayList<String> getSelectedPaths() {
		ArrayList<String> list = new ArrayList<String>();
		for(MediaItem item : albums) {
			if(item.isSelected())
				list.add(item.path);
		}
		return list;
	}

	/**
	 * Counts the bucket's images and stores the newest one's path in coverPath. An empty bucket
	 * or a failed query returns 0 and leaves coverPath null.
	 */
	private int countAlbumImages(String album){
		coverPath = null;

		try{
			// Matches images whose bucket display name equals album, newest DATE_TAKEN first, so
			// the first row is the cover image. A null cursor throws, and the catch returns 0.
			Cursor cursor = context.getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					null, MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?",
					new String[] { String.valueOf(album) }, MediaStore.Images.Media.DATE_TAKEN +" DESC");
			if(cursor.getCount()>0){
				cursor.moveToFirst();
				coverPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
			}
			else 
			{
				cursor.close();
				return 0;
			}
			int count = cursor.getCount();
			cursor.close();
			return count;
		}catch (Exception e) {
			e.printStackTrace();
		}

		return 0;
	}
}
